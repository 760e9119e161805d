/*
 * Unchecked exception that carries only a message and no cause.
 */
package kd.ai.mindstack.taskgraph;

public class TaskInterruptedException extends RuntimeException {
	public TaskInterruptedException(String message) {
		super(message);
	}
}
