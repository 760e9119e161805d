/*
 * Manages one memory's working context: an in-process snapshot list changed by add, clear and
 * setSnapshot, plus a History that writes through to the same MemoryStore. The snapshot lives only
 * in memory until saveSnapshot writes it, and loadSnapshot replaces it with what the store holds,
 * so unsaved changes are lost on load. Each call to getWindow runs a selector over a read-only
 * view of the snapshot. The stored selector is used only by the interface's no-argument getWindow.
 */
package kd.ai.mindstack.agent.memory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.ai.mindstack.agent.memory.selector.MessageSelector;
import kd.ai.mindstack.agent.memory.store.MemoryStore;
import kd.ai.mindstack.data.message.Message;

/**
 * 默认记忆实现类
 * <p>
 * 该类是memory组件的基础实现，支持会话级的记忆管理，
 * 每个会话可以创建多个记忆，每个记忆独立维护自己的消息快照。
 * <p>
 * 核心功能包括：
 * 1. 会话ID和记忆ID管理
 * 2. 消息快照管理（当前上下文窗口）
 * 3. 历史消息存储和检索
 * 4. 消息选择器支持
 * 5. 快照持久化和加载
 */
public class DefaultMemory implements Memory {

    /**
     * 记忆ID
     */
    private final long memoryId;

    /**
     * 会话ID
     */
    private final long sessionId;

    /**
     * 历史记录
     */
    private final History history;

    /**
     * 存储服务
     */
    private final MemoryStore store;

    /**
     * 消息选择器
     */
    private MessageSelector messageSelector;

    /**
     * 当前记忆的消息快照
     */
    private List<Message> snapshot = new ArrayList<>();

    /**
     * 构造函数
     *
     * @param memoryId 记忆ID
     * @param sessionId 会话ID
     * @param store     存储服务
     */
    public DefaultMemory(long memoryId, long sessionId, MemoryStore store) {
        // DefaultHistory takes the session id before the memory id, the reverse of this
        // constructor's order.
        this(memoryId, sessionId, new DefaultHistory(sessionId, memoryId, store), store);
    }

    /**
     * 构造函数
     *
     * @param memoryId   记忆ID
     * @param sessionId  会话ID
     * @param history    历史记录
     * @param store      存储服务
     */
    public DefaultMemory(long memoryId, long sessionId, History history, MemoryStore store) {
        this.memoryId = memoryId;
        this.sessionId = sessionId;
        this.store = store;
        this.history = history;
    }

    /**
     * 获取记忆ID
     *
     * @return 记忆ID
     */
    @Override
    public long getId() {
        return memoryId;
    }

    /**
     * 添加消息到当前快照
     *
     * @param messages 一个或多个消息
     */
    @Override
    public void add(Message... messages) {
        // Added messages are not written to the store. Call saveSnapshot to persist them.
        snapshot.addAll(Arrays.asList(messages));
    }

    /**
     * 批量添加消息到当前快照
     *
     * @param messages 消息集合
     */
    @Override
    public void add(Collection<Message> messages) {
        snapshot.addAll(messages);
    }

    /**
     * 清空当前快照
     */
    @Override
    public void clear() {
        snapshot.clear();
    }

    /**
     * 获取当前消息快照
     *
     * @return 当前记忆的消息快照
     */
    @Override
    public List<Message> getSnapshot() {
        // The read-only view is backed by the live list, so later adds show up in a view that was
        // already handed out.
        return Collections.unmodifiableList(snapshot);
    }

    /**
     * 根据选择器获取消息窗口
     *
     * @param selector 消息选择器
     * @return 符合选择器条件的消息列表
     */
    @Override
    public List<Message> getWindow(MessageSelector selector) {
        // A null selector yields the whole snapshot view.
        return selector == null ? getSnapshot() : selector.select(getSnapshot());
    }

    /**
     * 获取当前消息选择器
     *
     * @return 消息选择器，如果未设置则返回null
     */
    @Override
    public MessageSelector getMessageSelector() {
        return messageSelector;
    }

    /**
     * 设置消息选择器
     *
     * @param policy 消息选择策略
     */
    @Override
    public void setMessageSelector(MessageSelector policy) {
        messageSelector = policy;
    }

    /**
     * 从存储加载快照
     */
    @Override
    public void loadSnapshot() {
        // This swaps in the list the store returns, so later add and clear calls act on that list
        // directly.
        snapshot = store.loadSnapshot(sessionId, memoryId);
    }

    /**
     * 保存快照到存储
     */
    @Override
    public void saveSnapshot() {
        store.saveSnapshot(sessionId, memoryId, snapshot);
    }

    /**
     * 获取历史记录操作接口
     *
     * @return 历史记录接口
     */
    @Override
    public History getHistory() {
        return history;
    }
}
