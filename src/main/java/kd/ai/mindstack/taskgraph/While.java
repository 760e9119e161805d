package kd.ai.mindstack.taskgraph;

import java.util.function.Predicate;

public interface While extends Task {
    /**
     * Get while predicate.
     * 
     * @return while predicate
     */
    Predicate<TaskGraph> getPredicate();

    /**
     * Get task in loop.
     * 
     * @return task in loop
     */
    Task getTask();
}
