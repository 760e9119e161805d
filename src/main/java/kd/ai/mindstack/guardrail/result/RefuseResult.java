/*
 * Holds an internal reason and an optional user-facing message for a REFUSE outcome.
 */
package kd.ai.mindstack.guardrail.result;

/**
 * REFUSE result
 * <p>
 * Blocks execution and returns a refusal message.
 */
public final class RefuseResult implements GuardrailResult {
    private final String reason;
    private final String userMessage;

    /**
     * Leaves userMessage null, so readers of getUserMessage must handle null.
     */
    public RefuseResult(String reason) {
        this(reason, null);
    }

    public RefuseResult(String reason, String userMessage) {
        this.reason = reason;
        this.userMessage = userMessage;
    }

    @Override
    public ResultType type() {
        return ResultType.REFUSE;
    }

    public String getReason() {
        return reason;
    }

    public String getUserMessage() {
        return userMessage;
    }
}
