package kd.ai.mindstack.agent.lifecycle.safepoint;

/**
 * <h3>安全点接口</h3>
 * <p>
 * 用于控制Agent执行流程的安全点。
 * <p>
 * 安全点的主要作用：
 * <ul>
 *   <li>暂停和恢复Agent执行</li>
 *   <li>停止Agent执行</li>
 *   <li>保存和恢复Agent状态</li>
 * </ul>
 * <p>
 * 使用方式：<pre>
 * <code>
 * SafePoint safePoint = SafePointFactory.create(agentContext);
 * safePoint.pause();   // 暂停
 * safePoint.resume();  // 恢复
 * safePoint.stop();    // 停止
 * </code>
 * </pre>
 *
 * @see SafePointFactory
 * @see Status
 */
public interface SafePoint {

    /**
     * <h3>保存状态</h3>
     * <p>
     * 保存当前Agent状态，返回保存点ID。
     *
     * @return 保存点ID
     */
    long save();

    /**
     * <h3>恢复状态</h3>
     * <p>
     * 从保存点恢复Agent状态。
     *
     * @param savePointId 保存点ID
     */
    void restore(long savePointId);

    /**
     * <h3>暂停执行</h3>
     * <p>
     * 暂停Agent执行。
     */
    void pause();

    /**
     * <h3>恢复执行</h3>
     * <p>
     * 恢复暂停的Agent执行。
     */
    void resume();

    /**
     * <h3>停止执行</h3>
     * <p>
     * 停止Agent执行。
     */
    void stop();

    /**
     * <h3>轮询检查</h3>
     * <p>
     * 轮询检查安全点状态，处理暂停、停止等操作。
     */
    void poll();

    /**
     * <h3>获取状态</h3>
     * <p>
     * 获取当前Agent执行状态。
     *
     * @return 当前状态
     */
    Status getStatus();

    /**
     * <h3>获取保存数据</h3>
     * <p>
     * 根据保存点ID获取保存的数据。
     *
     * @param savePointId 保存点ID
     * @return 保存点数据
     */
    SafePointData getData(long savePointId);
}
