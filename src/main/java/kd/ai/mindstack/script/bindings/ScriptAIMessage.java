/*
 * Presents an AIMessage to scripts, exposing its full, think and non-think text, streaming its
 * chunks to a script callback, and returning the original object through unwrap. The
 * CallableFactory is fixed at construction, either passed in or read from EngineContext on the
 * current thread. It is used only in forEach, to turn a JavaScript function or Java Consumer into
 * a Consumer of strings. The two-argument constructor lets ScriptAgent pass its captured factory,
 * so the message keeps working after the thread's context is cleared.
 */
package kd.ai.mindstack.script.bindings;

import java.util.Objects;
import java.util.function.Consumer;

import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.script.EngineContext;
import kd.ai.mindstack.script.callable.CallableFactory;
import kd.ai.mindstack.script.callable.JsCallableAdapters;
import kd.ai.mindstack.script.export.ScriptMethodExport;

/**
 * Script wrapper for {@link AIMessage} objects.
 * <p>
 * This wrapper provides native JavaScript methods for accessing AI message
 * content with proper method export and iteration support.
 */
public class ScriptAIMessage implements Unwrappable<AIMessage> {

    private final AIMessage message;
    /**
     * Held for the wrapper's lifetime so forEach does not depend on EngineContext at call time.
     */
    private final CallableFactory callableFactory;

    /**
     * Creates a ScriptAIMessage with explicit CallableFactory.
     *
     * @param message        the AIMessage to wrap
     * @param callableFactory the factory for creating callable adapters
     */
    public ScriptAIMessage(AIMessage message, CallableFactory callableFactory) {
        this.message = Objects.requireNonNull(message, "AIMessage cannot be null");
        this.callableFactory = Objects.requireNonNull(callableFactory, "CallableFactory cannot be null");
    }

    /**
     * Creates a ScriptAIMessage without an explicit callable factory.
     * <p>
     * Uses the CallableFactory from the current engine context.
     *
     * @param message the AIMessage to wrap
     * @throws NullPointerException if CallableFactory is not available in the current context
     */
    public ScriptAIMessage(AIMessage message) {
        // The factory is read once here; clearing EngineContext later does not affect this
        // instance.
        this(message, Objects.requireNonNull(EngineContext.getCallableFactory(),
            "CallableFactory not available in current engine context"));
    }

    /**
     * Get the complete text content of the message.
     *
     * @return the message text
     */
    @ScriptMethodExport
    public String getText() {
        return message.getText();
    }

    /**
     * Get the think text content.
     *
     * @return the think text
     */
    @ScriptMethodExport
    public String getThinkText() {
        return message.getThinkText();
    }

    /**
     * Get the non-think text content.
     *
     * @return the non-think text
     */
    @ScriptMethodExport
    public String getNonThinkText() {
        return message.getNonThinkText();
    }

    @Override
    @ScriptMethodExport
    public AIMessage unwrap() {
        return message;
    }

    @Override
    public String toString() {
        // toString gives the plain text, so string concatenation in a script shows the message
        // body.
        return message.getText();
    }

    /**
     * Process each text chunk with the provided callback.
     * <p>
     * This method supports native JavaScript functions by adapting them
     * to a Java {@link Consumer}.
     *
     * @param callback JavaScript function or Java Consumer
     */
    @ScriptMethodExport
    public void forEach(Object callback) {
        // A fresh adapter is made on each call from the stored factory.
        Consumer<String> consumer = JsCallableAdapters.toStringConsumer(
                callback, callableFactory);
        // Each element of message.stream() goes to the adapted callback, and the call returns only
        // after that forEach completes.
        message.stream().forEach(consumer);
    }
}
