/*
 * The tool_choice value sent with a chat request: let the model decide (auto) or call no tool (none).
 */
package kd.ai.mindstack.model.chat.request;

public enum ToolChoice {
    AUTO("auto"),
    NONE("none");

    private final String value;

    ToolChoice(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
