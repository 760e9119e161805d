/*
 * Chains selectors so that each one receives the list the previous one returned, and the last
 * result is the answer; with no selectors the input list itself is returned.
 */
package kd.ai.mindstack.agent.memory.selector;

import java.util.Arrays;
import java.util.List;

import kd.ai.mindstack.data.message.Message;

/**
 * 组合 selector，按顺序应用多个 selector
 *
 */
public final class CompositeMessageSelector implements MessageSelector {
    /**
     * 用于处理选择历史消息逻辑的选择器数组。
     */
    private final MessageSelector[] selectors;

    /**
     * 按顺序应用多个 selector 来筛选消息历史记录。
     *
     * @param selectors 消息选择器数组
     */
    public CompositeMessageSelector(final MessageSelector... selectors) {
        // Copying the array means later changes to the caller's varargs array do not alter the
        // chain.
        this.selectors = Arrays.copyOf(selectors, selectors.length);
    }

    /**
     * 返回部分历史
     *
     * @return 裁剪 / 处理后的消息列表
     */
    @Override
    public List<Message> select(final List<Message> allMessages) {
        List<Message> ret = allMessages;
        for (MessageSelector selector : this.selectors) {
            ret = selector.select(ret);
        }
        return ret;
    }
}
