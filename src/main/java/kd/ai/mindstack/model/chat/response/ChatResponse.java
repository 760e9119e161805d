/*
 * An immutable carrier that pairs a model's result with optional token usage and finish reason.
 * The chat, embedding, vision, moderation and scoring model interfaces all return it.
 */
package kd.ai.mindstack.model.chat.response;

import javax.annotation.Nonnull;

import kd.ai.mindstack.data.message.FinishReason;
import kd.ai.mindstack.data.message.TokenUsage;

/**
 * 聊天应答类。
 */
public final class ChatResponse<T> {
	/**
	 * 应答结果。
	 */
	@Nonnull
    private final T content;

    /**
     * token使用统计。
     */
    private final TokenUsage tokenUsage;

    /**
     * 完成原因。
     */
    private final FinishReason finishReason;

	public ChatResponse(@Nonnull T content) { 
		// Leaves token usage and finish reason null, so callers of tokenUsage() and finishReason()
		// must handle null.
		this(content, null, null); 
	}

    public ChatResponse(@Nonnull T content, TokenUsage tokenUsage, FinishReason finishReason) {
        // Content is marked non-null but is not checked here, so the caller must supply a value.
        this.content = content;
        this.tokenUsage = tokenUsage;
        this.finishReason = finishReason;
    }

    /**
     * 返回应答结果。
     * 
     * @return 应答结果。
     */
    @Nonnull
    public T content() {
        return content;
    }

    /**
     * 返回token使用统计。
     * 
     * @return token使用统计。
     */
    public TokenUsage tokenUsage() {
        return tokenUsage;
    }

    /**
     * 返回完成原因。
     * 
     * @return 完成原因。
     */
    public FinishReason finishReason() {
        return finishReason;
    }
}
