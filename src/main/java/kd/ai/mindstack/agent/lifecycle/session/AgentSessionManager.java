package kd.ai.mindstack.agent.lifecycle.session;

import kd.ai.mindstack.agent.engine.AgentContext;

/**
 * <h3>Agent会话管理器接口</h3>
 * <p>
 * 管理Agent会话的生命周期，提供会话的创建、获取、持久化和删除功能。
 *
 */
public interface AgentSessionManager {

    /**
     * <h3>获取会话</h3>
     * <p>
     * 根据会话ID获取对应的会话实例。
     *
     * @param sessionId 会话ID
     * @return 会话实例，如果不存在则返回null
     */
    AgentSession getSession(long sessionId);

    /**
     * <h3>获取或创建会话</h3>
     * <p>
     * 如果会话存在则返回，否则创建新会话。
     *
     * @param sessionId   会话ID
     * @param rootContext 根上下文，用于创建新会话
     * @return 会话实例
     */
    AgentSession getOrCreateSession(long sessionId, AgentContext rootContext);

    /**
     * <h3>持久化会话</h3>
     * <p>
     * 将会话数据持久化到存储中。
     *
     * @param session 会话实例
     */
    void persistSession(AgentSession session);

    /**
     * <h3>删除会话</h3>
     * <p>
     * 从存储中删除指定的会话。
     *
     * @param sessionId 会话ID
     */
    void removeSession(long sessionId);
}
