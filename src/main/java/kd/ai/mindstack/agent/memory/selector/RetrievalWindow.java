/*
 * Holds a query string and a topK count, but its select throws UnsupportedOperationException on
 * every call, so any composite chain that includes it throws as well.
 */
package kd.ai.mindstack.agent.memory.selector;

import java.util.List;

import kd.ai.mindstack.data.message.Message;

/**
 * 从全局历史中根据 query 检索 topK 装载（需要向量/检索支持）。
 * <p>
 * 尚未实现。
 *
 */
public class RetrievalWindow implements MessageSelector {

    /**
     * 检索的关键字内容。
     */
    private final String query;
    /**
     * 要返回的最大结果数。
     */
    private final int topK;

    /**
     * RetrievalWindow 构造函数。
     *
     * @param query 检索的关键字内容
     * @param topK 要返回的最大结果数
     */
    public RetrievalWindow(String query, int topK) {
        this.query = query;
        this.topK = topK;
    }

    /**
     * 尚未实现，总是抛出异常
     *
     * @throws UnsupportedOperationException 总是抛出
     */
    @Override
    public List<Message> select(final List<Message> allMessages) {
        // Raised before the input list is looked at, so an empty list fails the same way.
        throw new UnsupportedOperationException("not support yet");
    }
}
