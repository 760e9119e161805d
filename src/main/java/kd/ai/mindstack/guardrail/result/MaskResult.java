/*
 * Carries the rewritten content and a metadata map for a MASK outcome. type() is always MASK.
 */
package kd.ai.mindstack.guardrail.result;

import java.util.Collections;
import java.util.Map;

/**
 * MASK result
 * <p>
 * Allows execution and returns transformed content.
 * Carries metadata for audit and debugging.
 */
public final class MaskResult implements GuardrailResult {
    private final String transformedContent;
    private final Map<String, Object> metadata;

    /**
     * Defaults the metadata to an immutable empty map, so getMetadata never returns null for
     * objects built here.
     */
    public MaskResult(String transformedContent) {
        this(transformedContent, Collections.emptyMap());
    }

    public MaskResult(String transformedContent, Map<String, Object> metadata) {
        this.transformedContent = transformedContent;
        // The map is stored and returned as given, not copied, so later changes the caller makes
        // to it show through getMetadata.
        this.metadata = metadata;
    }

    @Override
    public ResultType type() {
        return ResultType.MASK;
    }

    public String getTransformedContent() {
        return transformedContent;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }
}
