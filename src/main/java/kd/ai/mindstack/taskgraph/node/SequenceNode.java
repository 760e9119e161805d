/*
 * Runs its child tasks one after another on the same graph and returns the result of the last one.
 * The list of children is fixed at construction, and getTasks exposes it read-only for visitors.
 */
package kd.ai.mindstack.taskgraph.node;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.taskgraph.Sequence;
import kd.ai.mindstack.taskgraph.Task;
import kd.ai.mindstack.taskgraph.TaskGraph;
import kd.ai.mindstack.taskgraph.visitor.TaskNode2MapVisitor;
import kd.ai.mindstack.taskgraph.visitor.TaskNodeVisitor;
import kd.ai.mindstack.utils.JsonUtil;

/**
 * 顺序任务
 * 
 */
public class SequenceNode extends AbstractNode implements Sequence {

    private final List<Task> tasks;

    public SequenceNode(Task... tasks) {
        super(NodeType.SEQUENCE.name()+ '-'+ DefaultConfiguration.get().genLongId());
        this.tasks = Arrays.asList(tasks);
    }

    @Override
    public Object execute(TaskGraph graph) {
        return aroundExecute(graph, () -> {
            Object ret = null;
            // A child that throws stops the loop, so later children do not run; the results of all
            // children before the last are discarded.
            for (Task task : tasks) {
                ret = task.execute(graph);
            }
            // Null when no tasks were given.
            return ret;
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

    @Override
    public String toString() {
        return JsonUtil.toJSONString(this.accept(new TaskNode2MapVisitor()));
    }

}
