package kd.ai.mindstack.taskgraph;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public interface If extends Task {
    /**
     * Add an condition branch after if.
     * 
     * @param predicate condition
     * @param task      branch action
     * @return this {@link If}
     */
    If ElseIf(Predicate<TaskGraph> predicate, Task task);

    /**
     * Add an else branch.
     * 
     * @param task else action
     * @return this {@link If}
     */
    If Else(Task task);

    /**
     * Get condition branches.
     * 
     * @return condition branches
     */
    List<Map.Entry<Predicate<TaskGraph>, Task>> getBranches();

    /**
     * Get else action.
     * 
     * @return else action
     */
    Task getElse();
}
