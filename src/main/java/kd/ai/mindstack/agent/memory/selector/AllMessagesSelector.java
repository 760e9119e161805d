/*
 * Passes the stored history through unchanged; one shared instance serves every caller, since the
 * class holds no state.
 */
package kd.ai.mindstack.agent.memory.selector;

import java.util.List;

import kd.ai.mindstack.data.message.Message;

/**
 * 返回全部历史（注意：如果历史过长，可能会受 token 限制）
 *
 */
public final class AllMessagesSelector implements MessageSelector {

    /**
     * 共享的单例实例。
     */
    public static final AllMessagesSelector INSTANCE = new AllMessagesSelector();

    /**
     * 类禁止被外部继承，实例构造函数为私有构造函数。
     */
    private AllMessagesSelector() {}

    /**
     * 返回全部历史
     *
     * @return 原样返回的消息列表
     */
    @Override
    public List<Message> select(List<Message> allMessages) {
        // The same list object is returned, not a copy.
        return allMessages;
    }
}
