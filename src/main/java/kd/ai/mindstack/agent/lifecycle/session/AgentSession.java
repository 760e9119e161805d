/*
 * Defines one agent run session: an id, two mutable string-keyed maps for options and attributes,
 * a safe point that controls the run, and a last-access timestamp. The static create method always
 * builds an AgentSessionImpl, whose safe point comes from SafePointFactory for the given root
 * context.
 */
package kd.ai.mindstack.agent.lifecycle.session;

import java.util.Map;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.lifecycle.safepoint.SafePoint;

/**
 * <h3>Agent会话接口</h3>
 * <p>
 * Agent会话表示一次Agent执行会话，包含会话相关的配置、属性和安全点。
 *
 */
public interface AgentSession {

    /**
     * <h3>创建Agent会话</h3>
     * <p>
     * 工厂方法，用于创建Agent会话实例。
     *
     * @param sessionId    会话ID
     * @param rootContext  根上下文
     * @return Agent会话实例
     */
    static AgentSession create(long sessionId, AgentContext rootContext) {
        // This does not register the session with any manager. A caller such as
        // InMemorySessionManager puts it into its own store.
        return new AgentSessionImpl(sessionId, rootContext);
    }

    /**
     * <h3>获取会话ID</h3>
     * <p>
     * 获取会话的唯一标识符。
     *
     * @return 会话ID
     */
    long getSessionId();

    /**
     * <h3>获取执行选项</h3>
     * <p>
     * 获取Agent执行的选项。
     *
     * @return 执行选项Map
     */
    Map<String, Object> getOptions();

    /**
     * <h3>获取会话属性</h3>
     * <p>
     * 获取会话级别的属性（可读写）。
     *
     * @return 会话属性Map
     */
    Map<String, Object> getAttributes();

    /**
     * <h3>获取安全点</h3>
     * <p>
     * 获取会话的安全点管理器。
     *
     * @return 安全点
     */
    SafePoint getSafePoint();

    /**
     * <h3>获取最后访问时间</h3>
     * <p>
     * 获取会话的最后访问时间戳。
     *
     * @return 最后访问时间
     */
    long getLastAccessTime();
}
