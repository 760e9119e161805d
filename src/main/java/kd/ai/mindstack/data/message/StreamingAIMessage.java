/*
 * Builds an AI message whose text arrives as chunks from a Stream or an InputStream. One read
 * pass, started by either getText on the calling thread or stream on a pool thread, does all the
 * work. It passes chunks through the optional chunk consumer, splits them into newline-terminated
 * lines, passes each line through the optional line consumer and appends it to completeLines.
 * Readers poll completeLines every 20 ms until fullyLoaded is set, and each stream() call replays
 * the same lines from the start. When the pass ends, even by an exception, the partial line is
 * flushed, the source is closed and the consumed callbacks fire.
 */
package kd.ai.mindstack.data.message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.thread.ThreadExecutors;
import kd.ai.mindstack.thread.ThreadLocalSetter;
import kd.ai.mindstack.utils.ExceptionUtil;
import kd.ai.mindstack.utils.StringUtil;

public final class StreamingAIMessage extends AbstractAIMessage implements AIMessage {

    private final Stream<String> stream;
    /**
     * Holds every finished line with its trailing newline, except a final line that has none.
     * Lines are never removed, which is what lets later readers replay them. Readers on other
     * threads use it while the pass appends, so it is synchronized.
     */
    private final List<String> completeLines = Collections.synchronizedList(new ArrayList<>(1024));
    /**
     * Holds the text after the last newline until more chunks arrive or the pass ends.
     */
    private final StringBuffer chunkBuffer = new StringBuffer();
    /**
     * readingStarted ensures that exactly one pass reads the source; fullyLoaded tells waiters
     * that no more lines will appear.
     */
    private final AtomicBoolean readingStarted = new AtomicBoolean(false);
    private final AtomicBoolean fullyLoaded = new AtomicBoolean(false);
    private final Function<String, String> streamChunkConsumer;
    private final Function<String, String> streamLineConsumer;


    StreamingAIMessage(InputStream inputStream,
                       @Nullable Function<String, String> streamChunkConsumer,
                       @Nullable Function<String, String> streamLineConsumer) {
        this(parseStream(inputStream), streamChunkConsumer, streamLineConsumer);
    }

    StreamingAIMessage(Stream<String> stream,
                       @Nullable Function<String, String> streamChunkConsumer,
                       @Nullable Function<String, String> streamLineConsumer) {
        // The superclass text stays null; the overridden getText builds the text from the
        // collected lines instead.
        super(null);
        this.stream = stream;
        this.streamChunkConsumer = streamChunkConsumer;
        this.streamLineConsumer = streamLineConsumer;
    }

    private void ensureReadingStarted(boolean async) {
        if (readingStarted.compareAndSet(false, true)) {
            Runnable r = () -> {
                try {
                    if (streamChunkConsumer == null) {
                        stream.forEach(chunk -> {
                            // Without a chunk consumer every chunk is kept, even one that is only a
                            // line break; a null chunk, like a chunk consumer's null result, is
                            // ignored by collectChunk.
                            collectChunk(chunk);
                        });
                    } else {
                        stream.forEach(chunk -> {
                            // Blank raw chunks, such as the empty lines between events, are
                            // skipped before the chunk consumer sees them.
                            if (!StringUtil.isNullOrBlank(chunk)) {
                                collectChunk(streamChunkConsumer.apply(chunk));
                            }
                        });
                    }
                } catch (Exception e) {
                    // Exceptions from the source or the consumers are rethrown unchecked after the
                    // finally block below has run.
                    throw ExceptionUtil.wrapAsRuntimeException(e);
                } finally {
                    try {
                        // The trailing text without a newline still goes through the line
                        // consumer, so every stored line has passed through it.
                        if (chunkBuffer.length() != 0) {
                            var line = chunkBuffer.toString();
                            if (streamLineConsumer != null) {
                                line = streamLineConsumer.apply(line);
                            }
                            synchronized (completeLines) {
                                completeLines.add(line);
                                chunkBuffer.setLength(0);
                            }
                        }
                        stream.close();
                    } finally {
                        // The inner finally runs even if the line consumer or closing fails, so
                        // waiters stop and the onStreamConsumed callbacks receive the text loaded
                        // so far. fullyLoaded is set after the final line is added, so waiters that
                        // stop on it do not miss that line.
                        fullyLoaded.set(true);
                        consumed(getLoadedText());
                    }
                }
            };
            if (async) {
                // The setter is obtained on the calling thread, set on the pool thread before the
                // read and removed after it, even if the read throws.
                var threadLocalSetter = DefaultConfiguration.get().commonThreadLocalSetter();
                ThreadExecutors.get().submit(() -> {
                    threadLocalSetter.set();
                    try {
                        r.run();
                    } finally {
                        threadLocalSetter.remove();
                    }
                });
            } else {
                // Synchronous path: getText reads on its own thread, so when it starts the pass it
                // returns without polling.
                r.run();
            }
        }
    }

    private void collectChunk(String chunk) {
        if (chunk == null) {
            return;
        }
        chunkBuffer.append(chunk);
        int p;
        // Example: a buffer holding "ab" plus the chunk "c\nd" becomes "abc\nd"; the loop emits
        // "abc\n" and leaves "d" buffered. A chunk with several newlines emits several lines.
        while ((p = chunkBuffer.indexOf("\n")) >= 0) {
            var line = chunkBuffer.substring(0, p + 1);
            if (streamLineConsumer != null) {
                line = streamLineConsumer.apply(line);
            }
            // The line moves from the buffer to the list under the list's lock, so getLoadedText on
            // another thread sees it exactly once.
            synchronized (completeLines) {
                completeLines.add(line);
                chunkBuffer.delete(0, p + 1);
            }
        }
    }

    @Override
    public String getText() {
        ensureReadingStarted(false);
        // If stream() already started the pass on a pool thread, this waits for it in 20 ms steps;
        // an interrupt restores the flag but does not end the wait.
        while (!fullyLoaded.get()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); //重新设置中断标志
            }
        }
        return getLoadedText();
    }

    public String getLoadedText() {
        // Joins the finished lines and appends the pending buffer; called before loading ends, it
        // returns only what has arrived so far.
        synchronized (completeLines) {
            return String.join("", completeLines) + chunkBuffer;
        }
    }

    @Override
    public Stream<String> stream() {
        // Starts the read asynchronously, so the returned stream can be consumed while chunks are
        // still arriving.
        ensureReadingStarted(true);
        Iterator<String> iterator = new Iterator<String>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                // Waits in 20 ms steps until a line beyond index exists or loading has finished;
                // an interrupt ends the stream early and leaves the flag set.
                while (index >= completeLines.size() && !fullyLoaded.get()) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                return index < completeLines.size();
            }

            @Override
            public String next() {
                return completeLines.get(index++);
            }
        };

        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
    }

    @Override
    public String toString() {
        // Shows the underlying stream object rather than its text, so printing never starts or
        // waits for the read.
        return getType() + ": " + stream;
    }


    /**
     * Reads UTF-8 lines lazily. readLine drops the line terminator, an IOException is rethrown
     * unchecked, and closing the stream closes the reader and the InputStream.
     */
    private static Stream<String> parseStream(InputStream inputStream) {
        var reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        Iterable<String> iterable = () -> new Iterator<String>() {
            String nextLine;

            @Override
            public boolean hasNext() {
                try {
                    nextLine = reader.readLine();
                    return nextLine != null;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public String next() {
                return nextLine;
            }
        };
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterable.iterator(), Spliterator.ORDERED), false)
                .onClose(() -> {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
    }
}
