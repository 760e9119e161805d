/*
 * Reruns a task until it succeeds or the attempt limit is used up, then falls back to a fail task
 * or rethrows; an interruption is rethrown at once. Every attempt gets the same graph, so state
 * that a failed attempt left in it is visible to the next attempt.
 */
package kd.ai.mindstack.taskgraph.node;

import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.taskgraph.Retry;
import kd.ai.mindstack.taskgraph.Task;
import kd.ai.mindstack.taskgraph.TaskGraph;
import kd.ai.mindstack.taskgraph.TaskInterruptedException;
import kd.ai.mindstack.taskgraph.visitor.TaskNode2MapVisitor;
import kd.ai.mindstack.taskgraph.visitor.TaskNodeVisitor;
import kd.ai.mindstack.utils.ExceptionUtil;
import kd.ai.mindstack.utils.JsonUtil;

public class RetryNode extends AbstractNode implements Retry {

    private final Task task;
    private final int attempts;
    private final Task failTask;

    public RetryNode(Task task, int attempts, Task failTask) {
        super(NodeType.RETRY.name() + '-'+ DefaultConfiguration.get().genLongId());
        // Values of zero or below become 1, so the task always runs at least once.
        if (attempts <= 0) {
            attempts = 1;
        }
        this.task = task;
        this.attempts = attempts;
        this.failTask = failTask;
    }

    @Override
    public Object execute(TaskGraph graph) {
        return aroundExecute(graph, () -> {
            Throwable e = null;
            for (int i = 0; i < attempts; i++) {
                try {
                    return task.execute(graph);
                } catch (Throwable t) {
                    // 中断不算失败：停止请求直接抛出，不再重试也不转入 fail task
                    if (t instanceof TaskInterruptedException || t.getCause() instanceof InterruptedException) {
                        throw ExceptionUtil.wrapAsRuntimeException(t);
                    }
                    e = t;
                }
            }

            // With attempts set to 3 and three failures, the fail task's result is returned in
            // place of an error.
            if (failTask != null) {
                return failTask.execute(graph);
            }

            throw ExceptionUtil.wrapAsRuntimeException(e);
        });
    }

    @Override
    public <T> T accept(TaskNodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        return JsonUtil.toJSONString(this.accept(new TaskNode2MapVisitor()));
    }

    @Override
    public Task getTask() {
        return task;
    }

    @Override
    public int getAttempts() {
        return attempts;
    }

    @Override
    public Task getFailTask() {
        return failTask;
    }
}
