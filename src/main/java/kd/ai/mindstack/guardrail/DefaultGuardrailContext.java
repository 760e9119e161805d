/*
 * The GuardrailContext an agent hands its guardrails: the content being checked (the user's
 * message, the reply text, a tool call's arguments or its result) and the call's variables.
 */
package kd.ai.mindstack.guardrail;

import java.util.Map;

public record DefaultGuardrailContext(String content, Map<String, Object> variables) implements GuardrailContext {
}
