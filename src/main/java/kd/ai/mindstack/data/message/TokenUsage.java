/*
 * Token counts of one model reply, as the provider reports them; each count may be null.
 */
package kd.ai.mindstack.data.message;

/**
 * Immutable: all counts are set once in the constructor.
 */
public class TokenUsage {

    private final Integer promptTokens;
    private final Integer completionTokens;
    private final Integer totalTokens;

    /**
     * No count is checked or derived, so the total is kept as reported and not computed from the
     * other two.
     */
    public TokenUsage(Integer promptTokens, Integer completionTokens, Integer totalTokens) {
        this.promptTokens = promptTokens;
        this.completionTokens = completionTokens;
        this.totalTokens = totalTokens;
    }

    public Integer getPromptTokens() {
        return promptTokens;
    }

    public Integer getCompletionTokens() {
        return completionTokens;
    }

    public Integer getTotalTokens() {
        return totalTokens;
    }

    @Override
    public String toString() {
        // A missing count prints as null, e.g. "TokenUsage{prompt=12, completion=null,
        // total=null}".
        return "TokenUsage{prompt=" + promptTokens + ", completion=" + completionTokens + ", total=" + totalTokens + "}";
    }
}
