package kd.ai.mindstack.taskgraph;

import java.util.function.Predicate;

/**
 * A task that checks a given predicate.
 *
 */
public interface Assert extends Task {
    /**
     * Get predicate.
     *
     * @return predicate
     */
    Predicate<TaskGraph> getPredicate();

    /**
     * Get assertion hint, this hint will display when assertion failed.
     *
     * @return hint
     */
    String getHint();
}
