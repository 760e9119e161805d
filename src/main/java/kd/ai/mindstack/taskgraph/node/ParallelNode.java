/*
 * Runs its child tasks concurrently on the graph's parallel executor and gathers their results
 * into an array in the order the tasks were given. An optional ParallelThreadContext is set up and
 * cleared around each child inside the worker thread, so per-thread state is prepared on whichever
 * thread runs the child. If any child fails, the futures not yet awaited are cancelled and the
 * failure is rethrown as a runtime exception.
 */
package kd.ai.mindstack.taskgraph.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.taskgraph.Parallel;
import kd.ai.mindstack.taskgraph.ParallelThreadContext;
import kd.ai.mindstack.taskgraph.Task;
import kd.ai.mindstack.taskgraph.TaskGraph;
import kd.ai.mindstack.taskgraph.visitor.TaskNode2MapVisitor;
import kd.ai.mindstack.taskgraph.visitor.TaskNodeVisitor;
import kd.ai.mindstack.utils.ExceptionUtil;
import kd.ai.mindstack.utils.JsonUtil;

/**
 * 并行任务
 * 
 */
public class ParallelNode extends AbstractNode implements Parallel {

    private final List<Task> tasks;
    private final ParallelThreadContext context;

    public ParallelNode(Task... tasks) {
        this(null, tasks);
    }

    public ParallelNode(ParallelThreadContext context, Task... tasks) {
        super(NodeType.PARALLEL.name() + '-'+ DefaultConfiguration.get().genLongId());
        this.tasks = Arrays.asList(tasks);
        this.context = context;
    }

    @Override
    public Object[] execute(TaskGraph graph) {
        return (Object[]) aroundExecute(graph, () -> {
            ExecutorService executor = graph.options().getParallelExecutor();
            List<Future<?>> futures = new ArrayList<>(tasks.size());

            // Futures not yet waited on; on a failure, only these are cancelled.
            List<Future<?>> futuresRunning = new LinkedList<>();

            List<Object> ret = new ArrayList<>(tasks.size());
            for (Task task : tasks) {
                Future<Object> f = executor.submit(() -> {
                    try {
                        if (context != null) {
                            context.setup(graph);
                        }
                        return task.execute(graph);
                    } finally {
                        // Cleared in finally, so a failing child still releases the context on its
                        // executor thread.
                        if (context != null) {
                            context.clear(graph);
                        }
                    }
                });
                futures.add(f);
                futuresRunning.add(f);
            }
            // Results are awaited in submission order, so ret lines up with tasks: with tasks A, B
            // and C the array is [resultA, resultB, resultC] even if C finishes first.
            futures.forEach(f -> {
                try {
                    // Removed before get, so on a failure the loop below cancels only the tasks
                    // after this one.
                    futuresRunning.remove(f);
                    ret.add(f.get());
                } catch (Throwable e) {
                    for (Future<?> running : futuresRunning) {
                        running.cancel(true);
                    }
                    throw ExceptionUtil.wrapAsRuntimeException(e);
                }
            });
            return ret.toArray();
        });
    }

    @Override
    public <T> T accept(TaskNodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Task> getTasks() {
        return Collections.unmodifiableList(this.tasks);
    }
    
    public ParallelThreadContext getParallelThreadContext() {
        return this.context;
    }


    @Override
    public String toString() {
        return JsonUtil.toJSONString(this.accept(new TaskNode2MapVisitor()));
    }
}
