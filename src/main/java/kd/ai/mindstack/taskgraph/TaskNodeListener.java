package kd.ai.mindstack.taskgraph;

public interface TaskNodeListener {
	/**
	 * Triggered before task executes.
	 * 
	 * @param task  task
	 * @param graph task graph
	 */
	void onBeforeExecute(Task task, TaskGraph graph);

	/**
	 * Triggered after task executes.
	 * 
	 * @param task  task
	 * @param graph task graph
	 */
	void onAfterExecute(Task task, TaskGraph graph);
}
