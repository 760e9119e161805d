package kd.ai.mindstack.taskgraph;

import java.util.concurrent.ExecutorService;

import kd.ai.mindstack.thread.ThreadExecutors;
import kd.ai.mindstack.utils.Options;

public final class TaskGraphOptions implements Options {
	/**
	 * Default graph options.
	 *
	 * @return default graph options
	 */
	static TaskGraphOptions defaultOptions() {
		return new TaskGraphOptions();
	}

	private ExecutorService parallelExecutor;

	private TaskGraphOptions() {
		this.parallelExecutor = ThreadExecutors.get();
	}

	/**
	 * Returns current parallel executor of the task graph.
	 *
	 * @return current parallel executor of the task graph
	 */
	public ExecutorService getParallelExecutor() {
		return parallelExecutor;
	}
}
