/*
 * Declares the three outcome kinds and their static factories. pass returns one shared PassResult,
 * while mask and refuse build new MaskResult and RefuseResult objects. Callers branch on type(),
 * then cast to the concrete class to read its content or messages.
 */
package kd.ai.mindstack.guardrail.result;

import java.util.Map;

/**
 * Guardrail result
 * <p>
 * The most important contract in the whole system:
 * <ul>
 *   <li>PASS   → allow</li>
 *   <li>MASK   → transform and allow</li>
 *   <li>REFUSE → block and return a refusal message</li>
 * </ul>
 */
public interface GuardrailResult {
    enum ResultType {
        PASS,    // Allow
        MASK,    // Allow after transformation (e.g. PII masking)
        REFUSE   // Block
    }

    ResultType type();

    static GuardrailResult pass() {
        return PassResult.INSTANCE;
    }

    static GuardrailResult mask(String transformedContent, Map<String, Object> metadata) {
        return new MaskResult(transformedContent, metadata);
    }

    static GuardrailResult refuse(String reason, String userMessage) {
        return new RefuseResult(reason, userMessage);
    }
}
