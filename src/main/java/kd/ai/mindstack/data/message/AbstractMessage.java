/*
 * Base for messages with a fixed type, whose text is either given directly or produced lazily by a
 * Supplier.
 */
package kd.ai.mindstack.data.message;

import java.util.function.Supplier;

abstract class AbstractMessage implements Message {


    private final MessageType type;
    private String text;
    private Supplier<String> textSupplier;

    protected AbstractMessage(MessageType type, Supplier<String> textSupplier) {
        this.type = type;
        this.textSupplier = textSupplier;
    }

    protected AbstractMessage(MessageType type, String text) {
        this.type = type;
        this.text = text;
    }

    @Override
    public final MessageType getType() {
        return type;
    }

    @Override
    public String getText() {
        // The supplier runs only on the first getText; its result replaces it, so later calls
        // return the stored text.
        if (textSupplier != null) {
            text = textSupplier.get();
            textSupplier = null;
        }
        return text;
    }

    @Override
    public String toString() {
        // Shows the supplier itself while it is pending, so toString never triggers evaluation.
        return type + ": " + (textSupplier == null ? text : textSupplier);
    }
}
