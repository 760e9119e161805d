/*
 * Picks one task by a key computed from the graph, like a switch statement. Case registers
 * key-to-task pairs and Default sets the fallback; each returns the node, so the calls chain.
 * execute applies switchFn once, looks the key up and runs only the matched task.
 */
package kd.ai.mindstack.taskgraph.node;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.taskgraph.Switch;
import kd.ai.mindstack.taskgraph.Task;
import kd.ai.mindstack.taskgraph.TaskGraph;
import kd.ai.mindstack.taskgraph.visitor.TaskNode2MapVisitor;
import kd.ai.mindstack.taskgraph.visitor.TaskNodeVisitor;
import kd.ai.mindstack.utils.JsonUtil;

public class SwitchNode<Value> extends AbstractNode implements Switch<Value> {

    private final Function<TaskGraph, Value> switchFn;
    /**
     * Keys are matched by equals and hashCode. A repeated Case key replaces the earlier task but
     * keeps its original position, and a null key is allowed.
     */
    private final Map<Object, Task> cases = new LinkedHashMap<>();
    private Task defaultCase = null;

    public SwitchNode(Function<TaskGraph, Value> switchFn) {
        super(NodeType.SWITCH.name() + '-'+ DefaultConfiguration.get().genLongId());
        this.switchFn = switchFn;
    }

    @Override
    public SwitchNode<Value> Case(Value key, Task task) {
        cases.put(key, task);
        return this;
    }

    @Override
    public SwitchNode<Value> Default(Task task) {
        this.defaultCase = task;
        return this;
    }

    @Override
    public Object execute(TaskGraph graph) {
        return aroundExecute(graph, () -> {
            Value key = switchFn.apply(graph);
            // The default is used only when the key is absent; for example, switchFn returns 5
            // while the cases are 1 and 2.
            Task task = cases.getOrDefault(key, defaultCase);
            // No match and no default gives null.
            return task == null? null: task.execute(graph);
        });
    }

    @Override
    public <T> T accept(TaskNodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public Function<TaskGraph, Value> getSwitchFn() {
        return switchFn;
    }

    @Override
    public Map<Object, Task> getCases() {
        return Collections.unmodifiableMap(cases);
    }

    @Override
    public Task getDefault() {
        return defaultCase;
    }
    
    @Override
    public String toString() {
        return JsonUtil.toJSONString(this.accept(new TaskNode2MapVisitor()));
    }
}
