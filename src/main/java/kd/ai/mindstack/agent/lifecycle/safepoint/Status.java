package kd.ai.mindstack.agent.lifecycle.safepoint;

/**
 * <h3>安全点状态</h3>
 * <p>
 * 定义Agent执行过程中的各种状态。
 *
 * @see SafePoint
 */
public enum Status {
    /**
     * 运行中
     */
    RUNNING,

    /**
     * 暂停中
     */
    PAUSING,

    /**
     * 已暂停
     */
    PAUSED,

    /**
     * 保存中
     */
    SAVING,

    /**
     * 停止中
     */
    STOPPING,

    /**
     * 已停止
     */
    STOPPED,
}
