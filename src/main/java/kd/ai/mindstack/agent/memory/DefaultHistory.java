/*
 * Views one memory's long-term message log as a thin pass-through to MemoryStore, addressed by the
 * pair of session id and memory id. Nothing is cached here, so every read reloads from the store
 * and every write goes straight to it.
 */
package kd.ai.mindstack.agent.memory;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.ai.mindstack.agent.memory.selector.RecentMessagesSelector;
import kd.ai.mindstack.agent.memory.store.MemoryStore;
import kd.ai.mindstack.data.message.Message;

/**
 * 默认历史记录实现类
 * <p>
 * 使用MemoryStore作为底层存储的实现
 */
public class DefaultHistory implements History {

    /**
     * 会话ID
     */
    private final long sessionId;

    /**
     * 记忆ID
     */
    private final long memoryId;

    /**
     * 存储服务
     */
    private final MemoryStore store;

    /**
     * 构造函数
     *
     * @param sessionId 会话ID
     * @param memoryId   记忆ID
     * @param store      存储服务
     */
    DefaultHistory(long sessionId, long memoryId, MemoryStore store) {
        this.sessionId = sessionId;
        this.memoryId = memoryId;
        this.store = store;
    }

    /**
     * 添加消息到历史记录
     *
     * @param messages 一个或多个消息
     */
    @Override
    public void add(Message... messages) {
        store.addHistory(sessionId, memoryId, Arrays.asList(messages));
    }

    /**
     * 批量添加消息到历史记录
     *
     * @param messages 消息集合
     */
    @Override
    public void add(Collection<Message> messages) {
        store.addHistory(sessionId, memoryId, messages);
    }

    /**
     * 获取最近N条消息
     *
     * @param n 获取的数量
     * @return 最近N条消息列表
     */
    @Override
    public List<Message> getLastN(int n) {
        // The whole history is loaded and RecentMessagesSelector then picks the last n, so the
        // cost grows with the total history size, not with n.
        RecentMessagesSelector selector = new RecentMessagesSelector(n);
        return selector.select(getAll());
    }

    /**
     * 获取所有消息
     *
     * @return 所有消息列表
     */
    @Override
    public List<Message> getAll() {
        return store.loadHistory(sessionId, memoryId);
    }

    /**
     * 清空历史记录
     */
    @Override
    public void clear() {
        // Clearing goes through deleteMemory for this session and memory pair rather than a call
        // limited to history.
        store.deleteMemory(sessionId, memoryId);
    }

}
