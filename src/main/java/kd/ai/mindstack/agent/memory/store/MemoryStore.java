package kd.ai.mindstack.agent.memory.store;

import java.util.Collection;
import java.util.List;

import kd.ai.mindstack.data.message.Message;

/**
 * MemoryStore - 聊天记忆存储接口（支持多会话、多 memoryId）
 *
 * <p><b>设计要点：</b>
 * <ul>
 *   <li>sessionId 用于区分不同的用户会话</li>
 *   <li>同一 sessionId 可有多个 memoryId（例如同一用户的多个对话线程或不同上下文快照）。</li>
 *   <li>除了记录消息 history 本身, 也包含 memory 快照 snapshot</li>
 * </ul>
 */
public interface MemoryStore {

    /**
     * 获取所有 session id
     */
    List<Long> getSessionIds();

    /**
     * 获取某 session 下的 memory id 列表
     */
    List<Long> getMemoryIds(long sessionId);

    /**
     * 删除整个 session 及其下所有 memory id
     */
    void deleteSession(long sessionId);

    /**
     * 删除某个 memory id 的历史 以及 快照
     */
    void deleteMemory(long sessionId, long memoryId);

    /**
     * 追加单条消息到 history
     */
    void addHistory(long sessionId, long memoryId, Message msg);

    /**
     * 追加多条消息到 history
     */
    void addHistory(long sessionId, long memoryId, Collection<Message> messages);

    /**
     * 加载某 session / memoryId 的记录历史
     *
     * @return 不可变列表
     */
    List<Message> loadHistory(long sessionId, long memoryId);

    /**
     * 保存某 session / memoryId 的 memory 快照，会覆盖该 session / memoryId 下上一次的快照
     * <p>
     * <strong>将 <code>messages</code> 列表的内容按值添加进内部维护的 list 中，而不是保存引用</strong>
     *
     * @param messages memory 消息快照列表
     */
    void saveSnapshot(long sessionId, long memoryId, List<Message> messages);

    /**
     * 加载某 session / memoryId 的记忆快照
     *
     * @return 快照列表（不可变），若无则返回空列表
     */
    List<Message> loadSnapshot(long sessionId, long memoryId);
}
