/*
 * Capabilities a model may declare, each paired with a lowercase string value; AbstractChatModel
 * looks features up by constant name, not by this value.
 */
package kd.ai.mindstack.model;

public enum ModelFeature {
    THINKING("thinking"),
    TOOL("tool"),
    VISON("vison"),
    EMBEDDING("embedding"),
    MODERATE("moderate");

    private final String value;

    ModelFeature(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
