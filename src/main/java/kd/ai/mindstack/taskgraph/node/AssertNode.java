/*
 * Checks a condition on the shared task graph as one node of it: execute tests the predicate
 * inside aroundExecute and, when it fails, stops the run by throwing TaskGraphAssertException
 * carrying the hint. When the predicate passes, the node yields null. Visitors reach the node
 * through accept, and toString renders it as JSON from the map that TaskNode2MapVisitor builds.
 */
package kd.ai.mindstack.taskgraph.node;

import java.util.function.Predicate;

import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.exception.TaskGraphAssertException;
import kd.ai.mindstack.taskgraph.Assert;
import kd.ai.mindstack.taskgraph.TaskGraph;
import kd.ai.mindstack.taskgraph.visitor.TaskNode2MapVisitor;
import kd.ai.mindstack.taskgraph.visitor.TaskNodeVisitor;
import kd.ai.mindstack.utils.JsonUtil;

public class AssertNode extends AbstractNode implements Assert {

    private final Predicate<TaskGraph> predicate;
    private final String message;
    public AssertNode(Predicate<TaskGraph> predicate, String hint) {
        // Ids take the form ASSERT- plus a generated long, so the node kind can be read from the
        // id.
        super(NodeType.ASSERT.name() + '-'+ DefaultConfiguration.get().genLongId());
        this.predicate = predicate;
        this.message = hint;
    }

    @Override
    public Object execute(TaskGraph graph) {
        return aroundExecute(graph, () -> {
            if (!predicate.test(graph)) {
                throw new TaskGraphAssertException(message);
            }
            return null;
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
    public String getHint() {
        return message;
    }

    @Override
    public String toString() {
        return JsonUtil.toJSONString(this.accept(new TaskNode2MapVisitor()));
    }
}
