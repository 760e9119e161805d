/*
 * Masks output-phase content by replacing every match of a regular expression with a fixed mask
 * string. It returns MASK with a "masked" metadata flag only when at least one match exists, and
 * PASS otherwise.
 */
package kd.ai.mindstack.guardrail.pii;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.mindstack.guardrail.Guardrail;
import kd.ai.mindstack.guardrail.GuardrailContext;
import kd.ai.mindstack.guardrail.GuardrailPhase;
import kd.ai.mindstack.guardrail.result.GuardrailResult;
import kd.ai.mindstack.utils.Maps;

/**
 * PII masking guardrail
 * <p>
 * Supports regex-based PII masking.
 */
public class PiiMaskGuardrail implements Guardrail {

    private final Pattern pattern;
    private final String mask;

    public PiiMaskGuardrail(Pattern pattern, String mask) {
        this.pattern = pattern;
        this.mask = mask;
    }

    @Override
    public GuardrailPhase phase() {
        return GuardrailPhase.OUTPUT;
    }

    @Override
    public GuardrailResult apply(GuardrailContext ctx) {
        Matcher m = pattern.matcher(ctx.content());
        if (!m.find()) {
            return GuardrailResult.pass();
        }
        // replaceAll resets the matcher first, so the match found above is replaced too. The mask
        // is a replacement string, so "$" group references and backslashes in it are interpreted:
        // "[$0]" wraps each match in brackets rather than hiding it.
        String masked = m.replaceAll(mask);
        return GuardrailResult.mask(masked, Maps.of("masked", true));
    }
}
