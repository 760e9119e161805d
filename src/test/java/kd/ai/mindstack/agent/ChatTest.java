/*
 * Checks how replies from StandIn.model() are read, both streamed and with stream(false); the
 * assertions expect that model to echo the prompt back. It also checks how AIMessage.fromStream
 * builds a message from a Stream of lines or from an InputStream. The cases cover thinking text
 * split out of a <think> block, blank lines that survive, and a source that is closed after
 * reading. They also cover a streamed message that still ends when its line consumer throws or
 * when it is read while lines are still loading.
 */
package kd.ai.mindstack.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.StandIn;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.StreamingAIMessage;
import kd.ai.mindstack.model.chat.ChatOptions;

class ChatTest {

    @Test
    void plainLlmStreamedAndNot() {
        String model = StandIn.model();
        assertEquals("hello there model", MindStack.llmBuilder().model(model).build().generate("hello there model").getText());
        assertEquals("not streamed", MindStack.llmBuilder().model(model)
                .modelOptions(ChatOptions.builder().stream(false).build()).build().generate("not streamed").getText());
        // The fenced prompt is echoed, so the reply holds a <think> block. getThinkText returns
        // only what lies between the tags, "one\ntwo\n", including the break before </think>.
        String think = MindStack.llmBuilder().model(model).build().generate("```\n<think>one\ntwo\n</think>done\n```").getThinkText();
        assertEquals("one\ntwo\n", think, "streamed thinking keeps single line breaks");
    }

    @Test
    void streamedMessageKeepsBlankLinesAndClosesItsSource() {
        // The three chunks "a\n", "\n" and "b" must join to "a\n\nb", so the lone "\n" chunk may
        // not be dropped as an empty line.
        assertEquals("a\n\nb", AIMessage.fromStream(Stream.of("a\n", "\n", "b"), null, null).getText());
        AtomicBoolean closed = new AtomicBoolean();
        // The anonymous subclass records the close call, and getText forces the whole stream to be
        // read first.
        AIMessage.fromStream(new ByteArrayInputStream("x".getBytes()) {
            @Override
            public void close() {
                closed.set(true);
            }
        }, null, null).getText();
        assertTrue(closed.get(), "the InputStream is closed once read");
    }

    @Test
    void streamedMessageEndsWhenLineConsumerFailsOrReadWhileLoading() {
        // The third argument is a per-line consumer; this one throws on the first line.
        AIMessage failing = AIMessage.fromStream(Stream.of("a"), null, line -> {
            throw new IllegalStateException("bad line");
        });
        // The preemptive timeout turns a hang into a failure: stream() must end after the consumer
        // error instead of waiting for more lines.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> failing.stream().count());
        StreamingAIMessage loading = (StreamingAIMessage) AIMessage.fromStream(
                IntStream.range(0, 50_000).mapToObj(i -> i + "\n"), null, null);
        // The loop spins until getLoadedText shows the last of the 50,000 lines. So the stream was
        // taken while loading was still running, and count must still see every line.
        assertEquals(50_000, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            Stream<String> lines = loading.stream();
            while (!loading.getLoadedText().endsWith("49999\n")) {
                Thread.onSpinWait();
            }
            return lines.count();
        }));
    }
}
