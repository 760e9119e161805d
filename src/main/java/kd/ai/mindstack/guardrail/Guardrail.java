/*
 * Defines a check tied to one GuardrailPhase that inspects a GuardrailContext and reports pass,
 * mask or refuse through a GuardrailResult.
 */
package kd.ai.mindstack.guardrail;

import kd.ai.mindstack.guardrail.result.GuardrailResult;

/**
 * Guardrail contract
 * <p>
 * Evaluates content at a given phase and returns a {@link GuardrailResult}.
 * <ul>
 *   <li>PASS   – content is safe</li>
 *   <li>MASK   – content is transformed (e.g. PII masked)</li>
 *   <li>REFUSE – content is blocked</li>
 * </ul>
 */
public interface Guardrail {
    GuardrailPhase phase();

    GuardrailResult apply(GuardrailContext ctx);
}
