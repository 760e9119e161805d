/*
 * Supplies the text a guardrail inspects plus a map of named values.
 */
package kd.ai.mindstack.guardrail;

import java.util.Map;

/**
 * Guardrail context
 * <p>
 * Provides content and optional metadata for evaluation.
 */
public interface GuardrailContext {
    String content();

    Map<String, Object> variables();
}
