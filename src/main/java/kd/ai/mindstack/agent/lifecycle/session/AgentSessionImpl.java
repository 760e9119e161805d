/*
 * Holds the state of one session. The id and safe point are fixed at construction, and the two
 * HashMaps are handed out directly to callers. The last-access time starts at creation and moves
 * forward only through touch. The session manager calls touch on every successful lookup, so
 * getLastAccessTime reflects the latest read rather than the latest change.
 */
package kd.ai.mindstack.agent.lifecycle.session;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.lifecycle.safepoint.SafePoint;
import kd.ai.mindstack.agent.lifecycle.safepoint.SafePointFactory;

/**
 * <h3>Agent会话实现类</h3>
 * <p>
 * 实现Agent会话的核心逻辑，管理会话的属性、安全点和访问时间。
 *
 */
public class AgentSessionImpl implements AgentSession {

    /**
     * 执行选项
     */
    private final Map<String, Object> options = new HashMap<>();

    /**
     * 会话属性
     */
    private final Map<String, Object> attributes = new HashMap<>();

    /**
     * 会话ID
     */
    private final long sessionId;

    /**
     * 安全点
     */
    private final SafePoint safePoint;

    /**
     * 最后访问时间
     */
    private final AtomicLong lastAccessTime = new AtomicLong(System.currentTimeMillis());

    /**
     * <h3>构造函数</h3>
     * <p>
     * 创建Agent会话实例。
     *
     * @param sessionId    会话ID
     * @param rootContext  根上下文，用于初始化安全点
     */
    AgentSessionImpl(long sessionId, AgentContext rootContext) {
        this.sessionId = sessionId;
        // The safe point is created once per session, so every run within the session shares its
        // pause, stop and save state.
        this.safePoint = SafePointFactory.create(rootContext);
    }

    /**
     * <h3>获取会话ID</h3>
     *
     * @return 会话ID
     */
    @Override
    public long getSessionId() {
        return sessionId;
    }

    /**
     * <h3>获取执行选项</h3>
     *
     * @return 执行选项Map
     */
    @Override
    public Map<String, Object> getOptions() {
        // This returns the live map, not a copy, so a caller's writes go straight into the session
        // and are seen by every holder of it.
        return options;
    }

    /**
     * <h3>获取会话属性</h3>
     *
     * @return 会话属性Map
     */
    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * <h3>获取安全点</h3>
     *
     * @return 安全点
     */
    @Override
    public SafePoint getSafePoint() {
        return safePoint;
    }

    /**
     * <h3>获取最后访问时间</h3>
     *
     * @return 最后访问时间
     */
    @Override
    public long getLastAccessTime() {
        return lastAccessTime.get();
    }

    /**
     * <h3>更新访问时间</h3>
     * <p>
     * 更新会话的最后访问时间为当前时间。
     */
    public void touch() {
        lastAccessTime.set(System.currentTimeMillis());
    }
}
