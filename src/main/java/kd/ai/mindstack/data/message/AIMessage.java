/*
 * Describes an AI reply whose text may be complete or still streaming. It offers views that
 * separate <think>-tagged reasoning from the answer, and a callback that fires once the text has
 * been consumed. The factories choose the implementation: a fixed string becomes a
 * SimpleAIMessage, and a String stream or an InputStream becomes a StreamingAIMessage.
 */
package kd.ai.mindstack.data.message;

import java.io.InputStream;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import kd.ai.mindstack.data.media.Media;

public interface AIMessage extends Message {

    static AIMessage fromText(String fullText) {
        return new SimpleAIMessage(fullText);
    }

    /**
     * The optional chunk function may rewrite each raw chunk, and the line function each assembled
     * line, before they are stored; passing null skips that step.
     */
    static AIMessage fromStream(Stream<String> stream,
                                @Nullable Function<String, String> streamChunkConsumer,
                                @Nullable Function<String, String> streamLineConsumer) {
        return new StreamingAIMessage(stream, streamChunkConsumer, streamLineConsumer);
    }

    /**
     * The InputStream is decoded as UTF-8 and read line by line.
     */
    static AIMessage fromStream(InputStream inputStream,
                                @Nullable Function<String, String> streamChunkConsumer,
                                @Nullable Function<String, String> streamLineConsumer) {
        return new StreamingAIMessage(inputStream, streamChunkConsumer, streamLineConsumer);
    }

    /// 获取全部文本（如果是流则会进行等待，并收集全部内容为文本进行返回）
    @Override
    String getText();

    /// 获取思考文本（从思考文本流中收集 <think> </think>标签包裹的文本）
    String getThinkText();

    /// 获取非思考文本（从非思考文本流中收集，过滤 <think> </think>标签及其之间的文本）
    String getNonThinkText();

    /// 获取全部的多模态数据
    List<Media> getMedia();

    /// 如果有流直接中流中读取，读取一行即读取到 "\n"
    Stream<String> stream();

    /// 获取思考文本流（从流中读取之后会过滤 <think> </think>标签及其之间的文本,并且只保留其之间的文本）
    Stream<String> thinkStream();

    /// 获取非思考文本流（从流中读取之后会过滤 <think> </think>标签及其之间的文本)
    Stream<String> nonThinkStream();

    /// 当getText开始消费后，并且结束流或消息之后会调用该方法（和其重写类型保持一致，这样可以链式写法）
    <T extends AIMessage> T onStreamConsumed(Consumer<String> streamConsumedConsumer);

    ///  用于调试的打印方法
    void print(Object... args);
}
