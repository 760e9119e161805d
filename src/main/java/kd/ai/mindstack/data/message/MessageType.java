/*
 * Kinds of chat message; getValue is the role name sent on the wire (system, user, assistant, tool).
 */
package kd.ai.mindstack.data.message;

public enum MessageType {
    SYSTEM("system"),
    USER("user"),
    AI("assistant"),
    TOOL("tool");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
