/*
 * Repeats a task while a predicate on the graph holds and returns the result of the last pass. The
 * predicate is tested before each pass, so the loop ends only when it returns false or either call
 * throws. The task has to change graph state that the predicate reads, or it repeats indefinitely.
 */
package kd.ai.mindstack.taskgraph.node;

import java.util.function.Predicate;

import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.taskgraph.Task;
import kd.ai.mindstack.taskgraph.TaskGraph;
import kd.ai.mindstack.taskgraph.While;
import kd.ai.mindstack.taskgraph.visitor.TaskNode2MapVisitor;
import kd.ai.mindstack.taskgraph.visitor.TaskNodeVisitor;
import kd.ai.mindstack.utils.JsonUtil;

public class WhileNode extends AbstractNode implements While {

    private final Predicate<TaskGraph> predicate;
    private final Task task;

    public WhileNode(Predicate<TaskGraph> predicate, Task task) {
        super(NodeType.WHILE.name() + '-'+ DefaultConfiguration.get().genLongId());
        this.predicate = predicate;
        this.task = task;
    }

    @Override
    public Object execute(TaskGraph graph) {
        return aroundExecute(graph, () -> {
            Object ret = null;
            while (predicate.test(graph)) {
                ret = task.execute(graph);
            }
            // Null when the predicate is false at the first test, since the task then never runs.
            return ret;
        });
    }

    @Override
    public <T> T accept(TaskNodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public Predicate<TaskGraph> getPredicate() {
        return predicate;
    }

    @Override
    public Task getTask() {
        return task;
    }

    @Override
    public String toString() {
        return JsonUtil.toJSONString(this.accept(new TaskNode2MapVisitor()));
    }
}
