/*
 * Chooses one of several tasks at run time, like an if / else-if / else chain. The constructor
 * records the first branch, ElseIf appends more and Else sets the fallback. Each returns the same
 * node, so the calls chain. execute tests the predicates in that order against the graph, runs
 * only the first matching task and returns its result.
 */
package kd.ai.mindstack.taskgraph.node;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.taskgraph.If;
import kd.ai.mindstack.taskgraph.Task;
import kd.ai.mindstack.taskgraph.TaskGraph;
import kd.ai.mindstack.taskgraph.visitor.TaskNode2MapVisitor;
import kd.ai.mindstack.taskgraph.visitor.TaskNodeVisitor;
import kd.ai.mindstack.utils.JsonUtil;

public class IfNode extends AbstractNode implements If {
    /**
     * Kept in insertion order, which sets priority: the first true predicate wins and the later
     * ones are not tested.
     */
    private final List<Map.Entry<Predicate<TaskGraph>, Task>> branches = new ArrayList<>();
    private Task elseTask = null;

    public IfNode(Predicate<TaskGraph> predicate, Task task) {
        super(NodeType.IF.name() + '-'+ DefaultConfiguration.get().genLongId());
        branches.add(new AbstractMap.SimpleEntry<>(predicate, task));
    }

    @Override
    public IfNode ElseIf(Predicate<TaskGraph> condition, Task task) {
        branches.add(new AbstractMap.SimpleEntry<>(condition, task));
        return this;
    }

    @Override
    public IfNode Else(Task task) {
        // Calling Else again replaces the earlier fallback.
        this.elseTask = task;
        return this;
    }

    @Override
    public Object execute(TaskGraph graph) {
        return aroundExecute(graph, () -> {
            for (Map.Entry<Predicate<TaskGraph>, Task> branch : branches) {
                if (branch.getKey().test(graph)) {
                    return branch.getValue().execute(graph);
                }
            }
            // With no branch matched and no Else set, the node yields null; for example, an If
            // with one false predicate returns null.
            return elseTask == null? null: elseTask.execute(graph);
        });
    }

    @Override
    public <T> T accept(TaskNodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Map.Entry<Predicate<TaskGraph>, Task>> getBranches() {
        return Collections.unmodifiableList(branches);
    }

    @Override
    public Task getElse() {
        return elseTask;
    }

    @Override
    public String toString() {
        return JsonUtil.toJSONString(this.accept(new TaskNode2MapVisitor()));
    }
}
