/*
 * Exposes a UserMessage's text to scripts and returns the original message through unwrap, so
 * ArgumentUnwrapper can hand it back to Java code.
 */
package kd.ai.mindstack.script.bindings;

import java.util.Objects;

import kd.ai.mindstack.data.message.UserMessage;
import kd.ai.mindstack.script.export.ScriptMethodExport;

/**
 * Script wrapper for {@link UserMessage} objects.
 * <p>
 * This wrapper provides native JavaScript methods for accessing user message
 * content with proper method export.
 */
public class ScriptUserMessage implements Unwrappable<UserMessage> {

    private final UserMessage message;

    public ScriptUserMessage(UserMessage message) {
        // Null is rejected at construction, so getText and toString never dereference null.
        this.message = Objects.requireNonNull(message, "UserMessage cannot be null");
    }

    /**
     * Get the text content of the user message.
     *
     * @return the user message text
     */
    @ScriptMethodExport
    public String getText() {
        return message.getText();
    }

    @Override
    @ScriptMethodExport
    public UserMessage unwrap() {
        return message;
    }

    @Override
    public String toString() {
        return message.getText();
    }
}
