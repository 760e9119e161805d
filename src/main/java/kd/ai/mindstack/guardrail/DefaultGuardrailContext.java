/*
 * The GuardrailContext an agent hands its guardrails: the content being checked (the user's
 * message, the reply text, a tool call's arguments or its result) and the call's variables.
 */
package kd.ai.mindstack.guardrail;

import java.util.Map;

public final class DefaultGuardrailContext implements GuardrailContext {
    private final String content;
    private final Map<String, Object> variables;

    public DefaultGuardrailContext(String content, Map<String, Object> variables) {
        this.content = content;
        this.variables = variables;
    }

    @Override
    public String content() {
        return content;
    }

    @Override
    public Map<String, Object> variables() {
        return variables;
    }
}
