/*
 * Defines the framework-wide defaults that an agent runtime reads: model names, providers, limits,
 * id generation, session settings and retrieval settings. Callers get the active instance through
 * the static get. It asks DefaultConfigurationThreadLocalSetter for the configuration installed on
 * the current thread and falls back to the process-wide default. Methods named create are
 * factories, so SimpleConfiguration builds a new object on every call to them, while the other
 * methods return settings or shared instances. moderationModel and reranker may return null, so
 * callers must check before using them.
 */
package kd.ai.mindstack.config;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import kd.ai.mindstack.agent.lifecycle.session.AgentSessionManager;
import kd.ai.mindstack.agent.memory.selector.MessageSelector;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.model.chat.ChatOptions;
import kd.ai.mindstack.model.estimator.TokenCountEstimateModel;
import kd.ai.mindstack.model.moderation.ModerationModel;
import kd.ai.mindstack.observation.collector.MetricCollector;
import kd.ai.mindstack.provider.memory.MemoryProvider;
import kd.ai.mindstack.provider.model.ModelProvider;
import kd.ai.mindstack.provider.prompt.PromptProvider;
import kd.ai.mindstack.provider.tool.ToolProvider;
import kd.ai.mindstack.rag.rerank.Reranker;
import kd.ai.mindstack.rag.retrieval.RetrievedChunk;
import kd.ai.mindstack.rag.retrieval.Similarity;
import kd.ai.mindstack.rag.retrieval.VectorStore;
import kd.ai.mindstack.thread.ThreadLocalSetter;

public interface DefaultConfiguration {

    /// 获取当前线程生效的配置（未设置时返回默认配置）
    static DefaultConfiguration get() {
        // The lookup runs on every call, so a value cached before a setup block opens will not
        // follow a later thread-local override; call get again inside the block.
        return DefaultConfigurationThreadLocalSetter.get();
    }

    /// 获取一个通用的 ThreadLocalSetter
    ThreadLocalSetter commonThreadLocalSetter();

    /// 生成一个 long 类型的唯一ID
    long genLongId();

    /// 生成一个 String 类型的唯一ID
    String genStringId();

    /// 创建一个 MetricCollector 客户端
    MetricCollector createMetricCollector();

    /// 会话过期分钟数
    int sessionTimeoutMinutes();

    /// 默认使用的聊天模型
    String chatModel();

    /// 默认使用语言(替换提示词时使用)
    String language();

    /// 默认的模型提供者
    ModelProvider modelProvider();

    /// 创建对话选项
    ChatOptions createChatOptions();

    /// 创建判断是否合并模型选项的条件
    Predicate<Prompt> createMergeModelOptionsCondition();

    /// 创建一个默认的消息选择器
    MessageSelector createMessageSelector();

    /// 默认用于查找提示词资源的以及处理提示词模板的提供者
    PromptProvider promptProvider();

    /// 可使用memoryId加载的provider
    MemoryProvider memoryProvider();

    /// 工具调用上下文
    ToolProvider toolProvider();

    /// 工具调用最大次数
    int maxToolCalls();

    /// 最大推理步数
    int reasoningMaxSteps();

    /// 获取 Token 估算模型
    TokenCountEstimateModel tokenCountEstimateModel();

    /// 获取审核模型
    @Nullable
    ModerationModel moderationModel();

    /// 会话管理器
    AgentSessionManager sessionManager();

    /// embedding使用的模型
    String embeddingModel();

    /// 返回默认使用的存储引擎
    VectorStore<RetrievedChunk> vectorStore();

    /// 重排器
    @Nullable
    Reranker reranker();

    /// rag查询时用于组合上下文的模板
    String ragQueryTemplate();

    /// 查询向量存储过滤阈值
    double vectorSearchThreshold();

    /// 计算向量相似度使用的算法
    Similarity vectorSearchSimilarity();
}
