/*
 * Holds only a save id and never changes after construction. MemorySafePoint creates one for each
 * save it processes and stores it under the same id it carries.
 */
package kd.ai.mindstack.agent.lifecycle.safepoint;

/**
 * <h3>安全点数据</h3>
 * <p>
 * 用于保存和恢复Agent状态的数据。
 *
 * @see SafePoint
 */
public class SafePointData {

    /**
     * 数据ID
     */
    private final long id;

    /**
     * <h3>构造函数</h3>
     * <p>
     * 创建安全点数据实例。
     *
     * @param id 数据ID
     */
    public SafePointData(long id) {
        this.id = id;
    }

    /**
     * <h3>获取ID</h3>
     * <p>
     * 获取数据ID。
     *
     * @return 数据ID
     */
    public long getId() {
        return id;
    }
}
