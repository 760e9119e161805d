/*
 * Wraps an already complete reply; stream() yields the whole text as one element, so think
 * filtering scans it as a single line.
 */
package kd.ai.mindstack.data.message;

import java.util.stream.Stream;

final class SimpleAIMessage extends AbstractAIMessage implements AIMessage {

    private final String text;

    SimpleAIMessage(String text) {
        super(text);
        this.text = text;
    }

    @Override
    public Stream<String> stream() {
        return Stream.of(text);
    }

}
