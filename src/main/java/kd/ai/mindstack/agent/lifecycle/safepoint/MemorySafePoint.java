/*
 * Gives one agent cooperative pause, stop and save control. The pause, stop and save calls only
 * change a volatile status, and the agent's own thread acts on that status the next time it calls
 * poll. On a pause, the polling thread waits on pauseLock until resume or stop notifies it. On a
 * stop, poll throws. On a save, poll stores a SafePointData under the id that save returned and
 * then throws. Status is the only state the controlling thread and the polling thread share, so a
 * request takes effect only at a poll, and a later request overwrites an earlier one that has not
 * been polled yet.
 */
package kd.ai.mindstack.agent.lifecycle.safepoint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.exception.AgentInteractException;

/**
 * <h3>内存安全点实现</h3>
 * <p>
 * 基于内存存储的安全点控制实现。
 * <p>
 * 主要功能：
 * <ul>
 *   <li>暂停/恢复Agent执行</li>
 *   <li>保存执行状态（恢复暂不支持）</li>
 *   <li>停止Agent执行</li>
 * </ul>
 * <p>
 * 使用方式：<pre>
 * <code>
 * SafePoint safePoint = SafePointFactory.create(agentContext);
 * safePoint.pause();   // 暂停
 * safePoint.resume();  // 恢复
 * safePoint.stop();    // 停止
 * long savedId = safePoint.save();  // 保存状态
 * </code>
 * </pre>
 *
 * @see SafePoint
 * @see AbstractSafePoint
 */
public class MemorySafePoint extends AbstractSafePoint {

    /**
     * 保存ID序列生成器
     */
    private final AtomicInteger savingIdSeq = new AtomicInteger();

    /**
     * 安全点数据存储
     */
    private final Map<Long, SafePointData> dataMap = new ConcurrentHashMap<>();

    /**
     * 暂停锁对象
     */
    private final Object pauseLock = new Object();

    /**
     * 当前状态
     */
    private volatile Status status = Status.RUNNING;

    /**
     * 当前保存ID
     */
    private long savingId;

    /**
     * <h3>受保护的构造函数</h3>
     * <p>
     * 使用工厂方法创建实例。
     *
     * @param agentContext Agent上下文
     */
    protected MemorySafePoint(AgentContext agentContext) {
        setAgentContext(agentContext);
    }

    /**
     * <h3>保存状态</h3>
     * <p>
     * 保存当前执行状态，返回保存ID。
     *
     * @return 保存ID
     */
    @Override
    public long save() {
        // Ids start at 0 and rise by one per call, so the first save returns 0 and the second
        // returns 1. savingId keeps the latest id so that pollSave can file the data under it; it
        // is written before the volatile status, so a poll that sees SAVING also sees the id.
        savingId = savingIdSeq.getAndIncrement();
        status = Status.SAVING;
        return savingId;
    }

    /**
     * <h3>恢复状态</h3>
     * <p>
     * 当前实现不支持恢复，始终抛出未支持异常。
     *
     * @param savePointId 保存点ID
     */
    @Override
    public void restore(long savePointId) {
        // The assertion runs only when assertions are enabled, and either way the call ends in
        // UnsupportedOperationException.
        assert status == Status.RUNNING;
        throw new UnsupportedOperationException();
    }

    /**
     * <h3>暂停执行</h3>
     * <p>
     * 暂停Agent执行。
     */
    @Override
    public void pause() {
        status = Status.PAUSING;
    }

    /**
     * <h3>恢复执行</h3>
     * <p>
     * 恢复暂停的Agent执行。
     */
    @Override
    public void resume() {
        // Holding pauseLock is required to call notify, which wakes at most one thread waiting in
        // pollPause. If resume comes while the status is still PAUSING and assertions are off,
        // status becomes RUNNING with no waiter, so the next poll sees RUNNING and does not pause.
        synchronized (pauseLock) {
            assert status == Status.PAUSED;
            status = Status.RUNNING;
            pauseLock.notify();
        }
    }

    /**
     * <h3>停止执行</h3>
     * <p>
     * 停止Agent执行。
     */
    @Override
    public void stop() {
        // The notify wakes an agent thread waiting in pollPause, so it acts on the stop.
        synchronized (pauseLock) {
            status = Status.STOPPING;
            pauseLock.notify();
        }
    }

    /**
     * <h3>获取状态</h3>
     * <p>
     * 获取当前执行状态。
     *
     * @return 当前状态
     */
    @Override
    public Status getStatus() {
        return status;
    }

    /**
     * <h3>获取保存数据</h3>
     * <p>
     * 根据保存ID获取保存的数据。
     *
     * @param savePointId 保存点ID
     * @return 保存点数据
     */
    @Override
    public SafePointData getData(long savePointId) {
        return dataMap.get(savePointId);
    }

    /**
     * <h3>轮询检查</h3>
     * <p>
     * 根据当前状态执行相应的暂停、停止或保存操作。
     */
    @Override
    public void poll() {
        // Only PAUSING, STOPPING and SAVING trigger work. RUNNING, PAUSED and STOPPED fall
        // through, so polls after a completed stop do nothing.
        switch (status) {
            case PAUSING:
                pollPause();
                break;
            case STOPPING:
                pollStop();
                break;
            case SAVING:
                pollSave();
                break;
            default:
                break;
        }
    }

    /**
     * <h3>轮询暂停</h3>
     * <p>
     * 执行暂停逻辑，线程等待直到被唤醒。
     */
    private void pollPause() {
        synchronized (pauseLock) {
            try {
                // Status is set to PAUSED inside the lock before waiting, so resume or stop, which
                // take the same lock, cannot slip their notify in between and have it lost. The
                // wait ends only once the status has left PAUSED.
                status = Status.PAUSED;
                while (status == Status.PAUSED) {
                    pauseLock.wait();
                }
            } catch (InterruptedException e) {
                // Interruption surfaces as an unchecked exception, and status stays PAUSED.
                throw new RuntimeException("safe point interrupted on paused", e);
            }
        }
        // A stop that came while paused takes effect at this poll.
        if (status == Status.STOPPING) {
            pollStop();
        }
    }

    /**
     * <h3>轮询停止</h3>
     * <p>
     * 执行停止逻辑，抛出停止异常。
     */
    private void pollStop() {
        assert status == Status.STOPPING;
        // Status becomes STOPPED before the throw, so later polls are no-ops until reset.
        status = Status.STOPPED;
        throw new AgentInteractException("stop agent");
    }

    /**
     * <h3>轮询保存</h3>
     * <p>
     * 执行保存逻辑，抛出未支持异常。
     */
    private void pollSave() {
        // Status returns to RUNNING and the data is stored before the exception, so
        // getData(savingId) finds an entry holding only the id even though poll threw.
        status = Status.RUNNING;
        SafePointData data = new SafePointData(savingId);
        dataMap.put(savingId, data);
        throw new UnsupportedOperationException("save safe point");
    }

    /**
     * <h3>重置状态</h3>
     * <p>
     * 清空数据并重置状态为运行中。
     */
    @Override
    public void reset() {
        // Stored data is cleared but the id sequence is not, so ids after a reset carry on from
        // the last value.
        dataMap.clear();
        status = Status.RUNNING;
    }
}
