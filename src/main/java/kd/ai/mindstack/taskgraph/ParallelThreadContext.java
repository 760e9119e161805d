package kd.ai.mindstack.taskgraph;

public interface ParallelThreadContext {
    /**
     * Setup current thread context.
     *
     * @param graph {@link TaskGraph} instance
     */
    void setup(TaskGraph graph);

    /**
     * Clear current thread context.
     *
     * @param graph {@link TaskGraph} instance
     */
    void clear(TaskGraph graph);
}
