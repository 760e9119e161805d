/*
 * Keeps the newest n messages from the end of the history, always returning a fresh list.
 */
package kd.ai.mindstack.agent.memory.selector;

import java.util.ArrayList;
import java.util.List;

import kd.ai.mindstack.data.message.Message;

/**
 * 加载队列尾部最近的 n 条消息（默认 n=10）。
 *
 */
public class RecentMessagesSelector implements MessageSelector {
    /** 从队列尾部选择的消息条数阈值。 */
    private final int n;

    /**
     * 加载尾部最近 10 条消息。
     */
    public RecentMessagesSelector() {
        this(10);
    }

    /**
     * @param n 从队列尾部选择的消息条数
     */
    public RecentMessagesSelector(int n) {
        this.n = n;
    }

    /**
     * 返回部分历史
     *
     * @return 裁剪 / 处理后的消息列表
     */
    @Override
    public List<Message> select(final List<Message> allMessages) {
        int c = allMessages.size();
        // With n of zero or less, or no more messages than n, nothing is trimmed; e.g. 15 messages
        // and n=10 keep indexes 5 to 14.
        if (n > 0 && n < c) {
            // 取尾部最近 n 条
            return new ArrayList<>(allMessages.subList(c - n, c));
        }
        // 无需裁剪的消息数量范围，将消息全部加载
        return new ArrayList<>(allMessages);
    }
}
