package kd.ai.mindstack.taskgraph;

import java.util.List;

/**
 * A task that runs child tasks in sequence.
 * 
 *
 */
public interface Sequence extends Task {
    /**
     * Get sequence tasks.
     * 
     * @return sequence tasks
     */
    List<Task> getTasks();
}
