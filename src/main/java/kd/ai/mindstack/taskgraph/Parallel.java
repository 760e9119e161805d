package kd.ai.mindstack.taskgraph;

import java.util.List;

/**
 * A task that executes child tasks concurrently.
 * 
 *
 */
public interface Parallel extends Task {
    /**
     * Executes all child tasks concurrently.
     * 
     * @inheritDoc
     */
    @Override
	Object[] execute(TaskGraph graph);

    /**
     * Get tasks to be executed.
     * 
     * @return tasks
     */
    List<Task> getTasks();
}
