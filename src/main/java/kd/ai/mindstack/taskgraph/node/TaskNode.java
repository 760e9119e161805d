/*
 * Wraps a plain function as a leaf node of the task graph. execute checks for interruption,
 * applies the function to the graph, checks again and returns the function's value. The Consumer
 * constructor adapts a function with no result into one that returns null.
 */
package kd.ai.mindstack.taskgraph.node;

import java.util.function.Consumer;
import java.util.function.Function;

import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.taskgraph.TaskGraph;
import kd.ai.mindstack.taskgraph.TaskInterruptedException;
import kd.ai.mindstack.taskgraph.visitor.TaskNode2MapVisitor;
import kd.ai.mindstack.taskgraph.visitor.TaskNodeVisitor;
import kd.ai.mindstack.utils.JsonUtil;

/**
 * 默认任务
 * 
 */
public class TaskNode extends AbstractNode {
    private final Function<TaskGraph, Object> taskFn;

    /**
     * 建任务
     */
    public TaskNode(Function<TaskGraph, Object> taskFn) {
        // Without a name, the id is TASK- plus a generated long, as with the other node kinds.
        this(NodeType.TASK.name() + '-'+DefaultConfiguration.get().genLongId(), taskFn);
    }
    
    public TaskNode(String name,Consumer<TaskGraph> aTaskFn) {
        super(name);
        this.taskFn = (graph)->{
            aTaskFn.accept(graph);
            return null;
        };
    }

    /**
     * 建任务
     */
    public TaskNode(String name, Function<TaskGraph, Object> taskFn) {
        super(name);
        this.taskFn = taskFn;
    }

    @Override
    public Object execute(TaskGraph graph) {
        return aroundExecute(graph, ()->{
            // Because the check runs both before and after taskFn, a stop requested while the
            // function runs discards its result instead of passing it on.
            checkInterrupt(graph);
            Object ret =  taskFn.apply(graph);
            checkInterrupt(graph);
            return ret;
        });
    }

    private void checkInterrupt(TaskGraph graph) {
        if(graph.isInterrupted()) {
            throw new TaskInterruptedException("Task was interrupted, check at: "+ name()+' '+Thread.currentThread());
        }
        if(Thread.currentThread().isInterrupted()) {
            // Clears the thread's interrupt flag before throwing, so the interrupt is reported
            // once through the exception and is not left set on the thread.
            Thread.interrupted();
            throw new TaskInterruptedException("Task was interrupted cause by thread was interrupted, check at: "+name()+' '+Thread.currentThread());
        }
    }

    @Override
    public <T> T accept(TaskNodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public Function<TaskGraph, Object> getTaskFn() {
        return taskFn;
    }

    @Override
    public String toString() {
        return JsonUtil.toJSONString(this.accept(new TaskNode2MapVisitor()));
    }
}
