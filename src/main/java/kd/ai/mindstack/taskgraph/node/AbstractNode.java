/*
 * Base of every task graph node: keeps the node's name and runs a node's body between the graph
 * listeners' onBeforeExecute and onAfterExecute.
 */
package kd.ai.mindstack.taskgraph.node;

import java.util.function.Supplier;

import kd.ai.mindstack.taskgraph.Task;
import kd.ai.mindstack.taskgraph.TaskGraph;
import kd.ai.mindstack.taskgraph.TaskGraphImpl;

public abstract class AbstractNode implements Task {

    private final String name;

    protected AbstractNode(String name) {
        this.name = name;
    }

    @Override
    public String name() {
        return name;
    }

    /// 在监听器的 onBeforeExecute 与 onAfterExecute 之间执行节点体
    protected Object aroundExecute(TaskGraph graph, Supplier<Object> body) {
        TaskGraphImpl graphImpl = (TaskGraphImpl) graph;
        graphImpl.onBeforeExecute(this);
        Object ret = body.get();
        graphImpl.onAfterExecute(this);
        return ret;
    }
}
