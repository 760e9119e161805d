/*
 * Implements the behaviour shared by AI replies on top of AbstractMessage: attached media, tool
 * calls, the one-shot consumed callback, and derived views that split text around <think> tags.
 * Subclasses supply only stream(), and thinkStream, nonThinkStream, their joined text forms and
 * print all pull lines from it. getText passes the superclass text through consumed. That fires
 * every registered onStreamConsumed callback exactly once over the message's lifetime, whichever
 * path finishes first.
 */
package kd.ai.mindstack.data.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import kd.ai.mindstack.agent.tool.ToolCall;
import kd.ai.mindstack.data.media.Media;
import kd.ai.mindstack.utils.StringUtil;

public abstract class AbstractAIMessage extends AbstractMessage implements AIMessage {


    /**
     * Kept private and exposed only through an unmodifiable view, so addMedia is the only way to
     * change it.
     */
    private final List<Media> media = new ArrayList<>();
    private List<ToolCall> toolCalls;
    /**
     * Guards the callbacks so they run at most once, even if getText and a streaming subclass's
     * end of reading both call consumed, possibly from different threads.
     */
    private final AtomicBoolean consumed = new AtomicBoolean(); //是否被消费过
    /**
     * Callbacks registered after consumption has happened are never invoked, because consumed does
     * not replay them.
     */
    protected final List<Consumer<String>> streamConsumedConsumers = new ArrayList<>();


    protected AbstractAIMessage(String text) {
        super(MessageType.AI, text);
    }


    public AIMessage addMedia(Media media) {
        this.media.add(media);
        return this;
    }

    @Override
    public List<Media> getMedia() {
        return Collections.unmodifiableList(media);
    }

    public List<ToolCall> getToolCalls() {
        return toolCalls;
    }

    public void setToolCalls(List<ToolCall> toolCalls) {
        this.toolCalls = toolCalls;
    }

    @Override
    public final <T extends AIMessage> T onStreamConsumed(Consumer<String> streamConsumedConsumer) {
        streamConsumedConsumers.add(streamConsumedConsumer);
        // The unchecked cast lets a caller keep a subclass type in a chained call. If the expected
        // type does not match the runtime class, a ClassCastException occurs at the assignment.
        return (T) this;
    }

    protected final String consumed(String text) {
        // compareAndSet makes the first caller the only one that notifies; the text is returned
        // unchanged either way.
        if (consumed.compareAndSet(false, true)) {
            for (var consumer : streamConsumedConsumers) {
                consumer.accept(text);
            }
        }
        return text;
    }

    /// 获取消息的全部文本，如果消息是流则会将流的内容收集起来之后，进行返回
    @Override
    public String getText() {
        return consumed(super.getText());
    }

    /**
     * Forces consumption, and with it the callbacks, without needing the text. On a streaming
     * message this blocks until the whole stream has been read; once consumed it does nothing.
     */
    public void consume() {
        if (!consumed.get()) {
            getText();
        }
    }

    @Override
    public String getThinkText() {
        // Reads the think stream to its end, which for a streaming message waits for the remaining
        // lines. 流式消息的每行自带换行符，直接拼接
        return thinkStream().collect(Collectors.joining());
    }

    @Override
    public String getNonThinkText() {
        // 流式消息的每行自带换行符，直接拼接
        return nonThinkStream().collect(Collectors.joining());
    }

    @Override
    public Stream<String> thinkStream() {
        // Each call takes a fresh iterator from stream(), so the think and non-think views can be
        // read independently. The iterator carries inThink across lines and keeps any unscanned
        // text after a closing tag in remaining, so one line can yield several segments.
        var source = stream().iterator();
        return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(
                        new Iterator<>() {
                            private boolean inThink = false;
                            private String nextLine = null;
                            private String remaining = null;

                            @Override
                            public boolean hasNext() {
                                nextLine = null;
                                while (remaining != null || source.hasNext()) {
                                    String line;
                                    if (remaining != null) {
                                        line = remaining;
                                        remaining = null;
                                    } else {
                                        line = source.next();
                                    }

                                    // Example: the source lines "a<think>x" and
                                    // "y</think>b<think>z</think>" yield "x", then "y" (leaving
                                    // "b<think>z</think>" in remaining), then "z"; the text
                                    // outside the tags is dropped.
                                    int currentIndex = 0;
                                    while (currentIndex < line.length()) {
                                        int begin = line.indexOf("<think>", currentIndex);
                                        int end = line.indexOf("</think>", currentIndex);
                                        // An opening tag counts only when it comes before any
                                        // closing tag found from the same position; otherwise,
                                        // outside a block, the scan falls through and the rest of
                                        // the line is skipped.
                                        if (!inThink && begin >= 0) {
                                            if (end == -1 || begin < end) {
                                                inThink = true;
                                                currentIndex = begin + "<think>".length();
                                                continue;
                                            }
                                        }
                                        // Inside a block, everything up to the closing tag, or to
                                        // the end of the line if there is none, becomes the next
                                        // element. An empty line, or a line that ends right after
                                        // an opening tag, yields nothing.
                                        if (inThink) {
                                            if (end >= 0) {
                                                nextLine = line.substring(currentIndex, end);
                                                currentIndex = end + "</think>".length();
                                                inThink = false;
                                                // Text after the closing tag is saved for the next
                                                // hasNext call, which scans it before reading
                                                // another source line.
                                                if (currentIndex < line.length()) {
                                                    remaining = line.substring(currentIndex);
                                                }
                                            } else {
                                                nextLine = line.substring(currentIndex);
                                            }
                                            return true;
                                        }
                                        break;
                                    }
                                }
                                return false;
                            }

                            @Override
                            public String next() {
                                return nextLine;
                            }
                        }, Spliterator.ORDERED),
                false
        );
    }


    @Override
    public Stream<String> nonThinkStream() {
        // Strips every think block from each source line while carrying the inThink state from
        // line to line. Example: the lines "a<think>x" and "y</think>b" give "a" and "b". A line
        // that lies wholly inside a block leaves the builder empty and is skipped.
        var source = stream().iterator();
        return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(
                        new Iterator<>() {
                            private boolean inThink = false;
                            private String nextLine = null;

                            @Override
                            public boolean hasNext() {
                                nextLine = null;
                                while (source.hasNext()) {
                                    String line = source.next();
                                    var builder = new StringBuilder();

                                    int index = 0;
                                    while (index < line.length()) {
                                        if (!inThink) {
                                            int begin = line.indexOf("<think>", index);
                                            if (begin >= 0) {
                                                builder.append(line, index, begin);
                                                index = begin + "<think>".length();
                                                inThink = true;
                                                continue;
                                            }
                                            builder.append(line.substring(index));
                                        } else {
                                            int end = line.indexOf("</think>", index);
                                            if (end >= 0) {
                                                index = end + "</think>".length();
                                                inThink = false;
                                                continue;
                                            }
                                        }
                                        break;
                                    }
                                    // Lines that StringUtil.isBlank reports as blank after
                                    // stripping are dropped rather than yielded as empty elements.
                                    if (!StringUtil.isBlank(builder.toString())) {
                                        nextLine = builder.toString();
                                        return true;
                                    }
                                }
                                return false;
                            }

                            @Override
                            public String next() {
                                return nextLine;
                            }
                        }, Spliterator.ORDERED),
                false
        );
    }

    @Override
    public void print(Object... args) {
        if (args != null) {
            for (var arg : args) {
                System.out.println(arg);
            }
        }
        // Prints the stream lines without separators after the arguments. On a streaming message
        // this blocks until the stream ends, and the lines keep their own newlines.
        stream().forEach(System.out::print);
        System.out.println();
        System.out.flush();
    }
}
