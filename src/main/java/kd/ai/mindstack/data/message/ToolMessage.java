/*
 * TOOL message carrying a tool's result text, tied to the model's tool call by its id.
 */
package kd.ai.mindstack.data.message;

public final class ToolMessage extends AbstractMessage {

    private final String toolCallId;

    public ToolMessage(String toolCallId, String text) {
        super(MessageType.TOOL, text);
        this.toolCallId = toolCallId;
    }

    public String getToolCallId() {
        return toolCallId;
    }
}
