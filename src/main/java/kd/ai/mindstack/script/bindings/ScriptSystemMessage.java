/*
 * Exposes a SystemMessage's text to scripts and returns the original message through unwrap, so
 * ArgumentUnwrapper can hand it back to Java code.
 */
package kd.ai.mindstack.script.bindings;

import java.util.Objects;

import kd.ai.mindstack.data.message.SystemMessage;
import kd.ai.mindstack.script.export.ScriptMethodExport;

/**
 * Script wrapper for {@link SystemMessage} objects.
 * <p>
 * This wrapper provides native JavaScript methods for accessing system message
 * content with proper method export.
 */
public class ScriptSystemMessage implements Unwrappable<SystemMessage> {

    private final SystemMessage message;

    public ScriptSystemMessage(SystemMessage message) {
        // Null is rejected at construction, so getText and toString never dereference null.
        this.message = Objects.requireNonNull(message, "SystemMessage cannot be null");
    }

    /**
     * Get the text content of the system message.
     *
     * @return the system message text
     */
    @ScriptMethodExport
    public String getText() {
        return message.getText();
    }

    @Override
    @ScriptMethodExport
    public SystemMessage unwrap() {
        return message;
    }

    @Override
    public String toString() {
        return message.getText();
    }
}
