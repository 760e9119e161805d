/*
 * Picks the safe point for an agent: a single SPI-loaded implementation if one exists, otherwise a
 * new MemorySafePoint bound to the given context.
 */
package kd.ai.mindstack.agent.lifecycle.safepoint;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.utils.SPILoader;

/**
 * <h3>安全点工厂类</h3>
 * <p>
 * 安全点工厂类负责创建和管理安全点实例。
 * <p>
 * 主要功能：
 * <ul>
 *   <li>通过SPI加载自定义安全点实现</li>
 *   <li>未配置自定义实现时使用默认内存安全点</li>
 * </ul>
 *
 * @see AbstractSafePoint
 * @see MemorySafePoint
 */
public final class SafePointFactory {

    /**
     * <h3>创建安全点</h3>
     * <p>
     * 根据Agent上下文创建安全点实例。
     *
     * @param ctx Agent上下文
     * @return 安全点实例
     */
    public static SafePoint create(AgentContext ctx) {
        // When the loaded instance is an AbstractSafePoint, its context is overwritten with ctx.
        // If SPILoader returns the same instance to several callers, each call rebinds it to the
        // latest ctx.
        SafePoint sp = SPILoader.loadSingle(SafePoint.class);
        if (sp != null) {
            // update agentContext if needed
            if (sp instanceof AbstractSafePoint) {
                ((AbstractSafePoint) sp).setAgentContext(ctx);
            }
            return sp;
        }

        // default implementation
        return new MemorySafePoint(ctx);
    }
}
