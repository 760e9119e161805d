/*
 * A shared singleton ModerationModel that callers reach only through INSTANCE.
 */
package kd.ai.mindstack.model.moderation;

import kd.ai.mindstack.model.chat.response.ChatResponse;

/**
 * 内容审核模型默认实现
 */
public class DefaultModerationModel implements ModerationModel {

    public static final DefaultModerationModel INSTANCE = new DefaultModerationModel();

    /**
     * Private, so callers use INSTANCE instead of building their own.
     */
    private DefaultModerationModel() {
    }

    @Override
    public ChatResponse<Moderation> moderate(final String text) {
        return null;
    }

    @Override
    public String getModel() {
        return "";
    }
}
