package kd.ai.mindstack.taskgraph;

public interface Executable<R> {
    /**
     * Executes the task.
     *
     * @return the result of execution
     */
    R execute(TaskGraph graph);
}
