/*
 * Base class for safe points that holds one mutable AgentContext reference, while subclasses
 * supply the control logic and the reset. SafePointFactory may set the context after the object is
 * built, so a subclass must not treat the context as fixed for its lifetime.
 */
package kd.ai.mindstack.agent.lifecycle.safepoint;

import kd.ai.mindstack.agent.engine.AgentContext;

/**
 * <h3>安全点抽象</h3>
 * <p>
 * 提供安全点的基础抽象，包含AgentContext管理。
 * <p>
 * 安全点用于：
 * <ul>
 *   <li>暂停/恢复</li>
 *   <li>停止</li>
 *   <li>保存/恢复</li>
 * </ul>
 *
 * @see SafePointFactory
 * @see MemorySafePoint
 */
public abstract class AbstractSafePoint implements SafePoint {

    /**
     * Agent上下文
     */
    private AgentContext agentContext;

    protected AbstractSafePoint() {
        // 保持默认构造器
    }

    /**
     * <h3>设置Agent上下文</h3>
     * <p>
     * 设置关联的Agent上下文。
     *
     * @param agentContext Agent上下文
     */
    public void setAgentContext(AgentContext agentContext) {
        // There is no null check, so a null context is stored as given.
        this.agentContext = agentContext;
    }

    /**
     * <h3>获取Agent上下文</h3>
     * <p>
     * 获取关联的Agent上下文。
     *
     * @return Agent上下文
     */
    public AgentContext getAgentContext() {
        return agentContext;
    }

    /**
     * <h3>重置状态</h3>
     * <p>
     * 重置安全点状态。
     */
    public abstract void reset();
}
