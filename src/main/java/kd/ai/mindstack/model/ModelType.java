/*
 * Categories of models by what they produce or do, from chat and media generation to embedding,
 * reranking, scoring, moderation and estimation.
 */
package kd.ai.mindstack.model;

public enum ModelType {
    /**
     * CHAT 类型模型
     */
    CHAT,
    /**
     * 图像生成类型模型
     */
    IMAGE,
    /**
     * 视频生成类型模型
     */
    VIDEO,
    /**
     * AUDIO生成类型模型
     */
    AUDIO,
    /**
     * 嵌入类型模型
     */
    EMBEDDING,
    /**
     * 重排类型模型
     */
    RERANK,
    /**
     * 评分类型模型
     */
    SCORING,
    /**
     * 审核类型模型
     */
    MODERATION,
    /**
     * 评估类型模型
     */
    ESTIMATE,
}
