/*
 * Creates SYSTEM messages from fixed text, or from a Supplier that is evaluated on the first
 * getText call.
 */
package kd.ai.mindstack.data.message;

import java.util.function.Supplier;

public final class SystemMessage extends AbstractMessage {

    public SystemMessage(String text) {
        super(MessageType.SYSTEM, text);
    }

    public SystemMessage(Supplier<String> textSupplier) {
        super(MessageType.SYSTEM, textSupplier);
    }
}
