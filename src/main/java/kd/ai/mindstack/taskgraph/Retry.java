package kd.ai.mindstack.taskgraph;

public interface Retry extends Task {
    /**
     * Get action in retry process.
     * 
     * @return action
     */
    Task getTask();

    /**
     * Get attempts.
     * 
     * @return attempts
     */
    int getAttempts();

    /**
     * Get fail action if reach max attempts.
     * 
     * @return fail action
     */
    Task getFailTask();
}
