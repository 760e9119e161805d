package kd.ai.mindstack.taskgraph;

import kd.ai.mindstack.taskgraph.visitor.TaskNodeVisitor;

/**
 * A task represents an action.
 * 
 *
 */
public interface Task extends Executable<Object> {
    /**
     * Returns the name of this task.
     * 
     * @return the name of this task
     */
    String name();

    /**
     * Executes this task.
     * 
     * @inheritDoc
     */
    @Override
	Object execute(TaskGraph graph);

    /**
     * Accept a visitor.
     * 
     * @param visitor visitor
     * @return return value depending the implementation of visitors
     */
    <T> T accept(TaskNodeVisitor<T> visitor);
}
