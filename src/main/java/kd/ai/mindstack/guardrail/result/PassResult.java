/*
 * PASS outcome with no data. The private constructor makes INSTANCE the only object.
 */
package kd.ai.mindstack.guardrail.result;

/**
 * PASS result
 * <p>
 * Allows execution without any content transformation.
 */
public final class PassResult implements GuardrailResult {
    public static final PassResult INSTANCE = new PassResult();

    private PassResult() {
    }

    @Override
    public ResultType type() {
        return ResultType.PASS;
    }
}
