/*
 * Defines working memory around a mutable message snapshot, with selectors that cut windows from
 * it, persistence of the snapshot, and access to a separate History. The default methods build on
 * the abstract ones: getWindow without arguments uses the current selector, and setSnapshot is
 * clear followed by add.
 */
package kd.ai.mindstack.agent.memory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.ai.mindstack.agent.memory.selector.MessageSelector;
import kd.ai.mindstack.data.message.Message;

/**
 * 记忆接口，负责管理当前上下文窗口的消息快照
 * <p>
 * 该接口定义了Memory组件的基本操作，支持基于会话的记忆管理，
 * 每个会话可以创建多个记忆，每个记忆独立维护自己的消息快照。
 */
public interface Memory {

    /**
     * 获取记忆ID
     *
     * @return 记忆ID
     */
    long getId();

    /**
     * 使用当前消息选择器获取消息窗口
     *
     * @return 符合当前选择器条件的消息列表
     */
    default List<Message> getWindow() {
        // When no selector is set, this passes null, which DefaultMemory treats as a request for
        // the whole snapshot.
        return getWindow(getMessageSelector());
    }

    /**
     * 根据选择器获取消息窗口
     *
     * @param selector 消息选择器
     * @return 符合选择器条件的消息列表
     */
    List<Message> getWindow(MessageSelector selector);

    /**
     * 添加消息到当前快照
     *
     * @param messages 一个或多个消息
     */
    void add(Message... messages);

    /**
     * 批量添加消息到当前快照
     *
     * @param messages 消息集合
     */
    void add(Collection<Message> messages);

    /**
     * 清空当前快照
     */
    void clear();

    /**
     * 获取当前消息快照
     *
     * @return 当前记忆的消息快照
     */
    List<Message> getSnapshot();

    /**
     * 设置消息快照
     *
     * @param messages 要设置的消息列表
     */
    default void setSnapshot(Message... messages) {
        setSnapshot(Arrays.asList(messages));
    }

    /**
     * 批量设置消息快照
     *
     * @param messages 要设置的消息集合
     */
    default void setSnapshot(Collection<Message> messages) {
        // Clearing first makes the new messages replace the snapshot rather than append to it. In
        // DefaultMemory, passing the list returned by getSnapshot leaves the snapshot empty,
        // because that view is backed by the snapshot and is cleared before it is read.
        clear();
        add(messages);
    }

    /**
     * 获取当前消息选择器
     *
     * @return 消息选择器，如果未设置则返回null
     */
    MessageSelector getMessageSelector();

    /**
     * 设置消息选择器
     *
     * @param policy 消息选择策略
     */
    void setMessageSelector(MessageSelector policy);

    /**
     * 从存储加载快照
     */
    void loadSnapshot();

    /**
     * 保存快照到存储
     */
    void saveSnapshot();

    /**
     * 获取历史记录操作接口
     *
     * @return 历史记录接口
     */
    History getHistory();
}
