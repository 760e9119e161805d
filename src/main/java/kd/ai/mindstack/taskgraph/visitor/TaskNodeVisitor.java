package kd.ai.mindstack.taskgraph.visitor;

import kd.ai.mindstack.taskgraph.Assert;
import kd.ai.mindstack.taskgraph.If;
import kd.ai.mindstack.taskgraph.Parallel;
import kd.ai.mindstack.taskgraph.Retry;
import kd.ai.mindstack.taskgraph.Sequence;
import kd.ai.mindstack.taskgraph.Switch;
import kd.ai.mindstack.taskgraph.While;
import kd.ai.mindstack.taskgraph.node.TaskNode;

/**
 * Visitor interface for traversing Task Graph nodes.
 * <p>
 * This interface allows for separating algorithms from the object structure on which they operate.
 * </p>
 *
 * @param <T> The return type of the visit methods.
 */
public interface TaskNodeVisitor<T> {
    
    /**
     * Visits an If node.
     *
     * @param node The If node.
     * @return The result of visiting the node.
     */
    T visit(If node);

    /**
     * Visits a Parallel node.
     *
     * @param node The Parallel node.
     * @return The result of visiting the node.
     */
    T visit(Parallel node);

    /**
     * Visits a Sequence node.
     *
     * @param node The Sequence node.
     * @return The result of visiting the node.
     */
    T visit(Sequence node);

    /**
     * Visits a base TaskNode.
     *
     * @param node The TaskNode.
     * @return The result of visiting the node.
     */
    T visit(TaskNode node);

    /**
     * Visits a Switch node.
     *
     * @param node The Switch node.
     * @return The result of visiting the node.
     */
    T visit(Switch<?> node);

    /**
     * Visits a While node.
     *
     * @param node The While node.
     * @return The result of visiting the node.
     */
    T visit(While node);

    /**
     * Visits a Retry node.
     *
     * @param node The Retry node.
     * @return The result of visiting the node.
     */
    T visit(Retry node);

    /**
     * Visits an Assert node.
     *
     * @param node The Assert node.
     * @return The result of visiting the node.
     */
    T visit(Assert node);

}
