/*
 * Contract for text moderation models, each returning its verdict in a ChatResponse.
 */
package kd.ai.mindstack.model.moderation;

import kd.ai.mindstack.model.Model;
import kd.ai.mindstack.model.ModelFeature;
import kd.ai.mindstack.model.chat.response.ChatResponse;

/**
 * 内容审核模型
 */
public interface ModerationModel extends Model {

    /**
     * 文本内容审核
     *
     * @param text 内容文本
     * @return 审核结果
     */
    ChatResponse<Moderation> moderate(final String text);

    @Override
    default boolean hasFeature(ModelFeature feature) {
        // Reports only MODERATE as supported; every other feature answers false.
        return feature == ModelFeature.MODERATE;
    }

}
