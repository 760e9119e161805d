package kd.ai.mindstack.taskgraph;

import java.util.Map;
import java.util.function.Function;

public interface Switch<Value> extends Task {
    /**
     * Add a case action after switch.
     * 
     * @param caseValue case value
     * @param task      case action
     * @return current {@link Switch}
     */
    Switch<Value> Case(Value caseValue, Task task);

    /**
     * Add a default action after switch.
     * 
     * @param task default action
     * @return current {@link Switch}
     */
    Switch<Value> Default(Task task);

    /**
     * Get switch function.
     * 
     * @return switch function
     */
    Function<TaskGraph, Value> getSwitchFn();

    /**
     * Get all cases.
     * 
     * @return all cases
     */
    Map<Object, Task> getCases();

    /**
     * Get default task.
     * 
     * @return default task
     */
    Task getDefault();
}
