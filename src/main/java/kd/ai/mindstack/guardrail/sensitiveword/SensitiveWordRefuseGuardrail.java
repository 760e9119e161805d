/*
 * Refuses input-phase content that contains any configured keyword. The refusal names the first
 * keyword found and carries a fixed Chinese user message. Content with no keyword passes.
 */
package kd.ai.mindstack.guardrail.sensitiveword;

import java.util.Set;

import kd.ai.mindstack.guardrail.Guardrail;
import kd.ai.mindstack.guardrail.GuardrailContext;
import kd.ai.mindstack.guardrail.GuardrailPhase;
import kd.ai.mindstack.guardrail.result.GuardrailResult;

/**
 * Sensitive word refuse guardrail
 * <p>
 * Checks for sensitive keywords and refuses if found.
 */
public class SensitiveWordRefuseGuardrail implements Guardrail {

    private final Set<String> keywords;

    public SensitiveWordRefuseGuardrail(Set<String> keywords) {
        this.keywords = keywords;
    }

    @Override
    public GuardrailPhase phase() {
        return GuardrailPhase.INPUT;
    }

    @Override
    public GuardrailResult apply(GuardrailContext ctx) {
        // Matching is a case-sensitive substring test, so "Bad" does not match "bad". The set's
        // iteration order decides which keyword the reason names when several match. An empty set
        // always passes.
        for (String word : keywords) {
            if (ctx.content().contains(word)) {
                return GuardrailResult.refuse(
                    "Sensitive content detected: " + word,
                    "抱歉，你的输入包含敏感内容，无法处理"
                );
            }
        }
        return GuardrailResult.pass();
    }
}
