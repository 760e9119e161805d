package kd.ai.mindstack.taskgraph;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.event.EventEmitter;
import kd.ai.mindstack.taskgraph.codegen.CodeGenner;
import kd.ai.mindstack.taskgraph.node.AssertNode;
import kd.ai.mindstack.taskgraph.node.IfNode;
import kd.ai.mindstack.taskgraph.node.ParallelNode;
import kd.ai.mindstack.taskgraph.node.RetryNode;
import kd.ai.mindstack.taskgraph.node.SequenceNode;
import kd.ai.mindstack.taskgraph.node.SwitchNode;
import kd.ai.mindstack.taskgraph.node.TaskNode;
import kd.ai.mindstack.taskgraph.node.WhileNode;

/**
 * A graph of tasks.
 * 
 *
 */
public interface TaskGraph {
	/**
	 * Returns name of this task graph.
	 * 
	 * @return name of this task graph
	 */
	String name();

	/**
	 * Returns current event emitter.
	 * 
	 * @return current event emitter
	 */
	EventEmitter emitter();

	/**
	 * Returns current task graph context.
	 * 
	 * @return current task graph context
	 */
	TaskGraphContext context();

	TaskGraphOptions options();

	/**
	 * Adds a graph listener.
	 * 
	 * @param listener listener
	 */
	TaskGraph addListener(TaskNodeListener listener);

	/**
	 * Remove a graph listener.
	 * 
	 * @param listener listener
	 * @return {@code true} if this list contained the specified element
	 */
	boolean removeListener(TaskNodeListener listener);

	/**
	 * Returns all registered listeners.
	 * 
	 * @return all registered listeners
	 */
	List<TaskNodeListener> listeners();

	void interrupt();

	boolean isInterrupted();

	void clearInterrupted();

	static TaskGraph create(String name) {
		return new TaskGraphImpl(name);
	}

	static TaskGraph create(String name, EventEmitter emitter) {
		return new TaskGraphImpl(name, emitter);
	}

	static Object planAndExecute(String taskInput, Consumer<AgentBuilder<LLM>> gennerAgentBuilder) {
		return CodeGenner.planAndExecute(taskInput, gennerAgentBuilder);
	}

	/**
	 * Creates a raw task by action.
	 * 
	 * @param name task name
	 * @param task task function
	 * @return {@link Task}
	 */
	static Task Task(String name, Consumer<TaskGraph> task) {
		return new TaskNode(name, task);
	}

	/**
	 * Creates a task whose function's value is its result, typed as the function returns it.
	 */
	@SuppressWarnings("unchecked")
	static <R> Executable<R> TaskFn(String name, Function<TaskGraph, R> task) {
		return (Executable<R>) (Executable<?>) new TaskNode(name, (Function<TaskGraph, Object>) task);
	}

	/**
	 * Creates a {@link Sequence} task which executes actions in order.
	 * 
	 * @param tasks actions to be executed in order
	 * @return {@link Sequence}
	 */
	static Sequence Sequence(Task... tasks) {
		return new SequenceNode(tasks);
	}

	/**
	 * Creates a {@link Parallel} task which executes actions in parallel.
	 * 
	 * @param threadContext thread context
	 * @param tasks         actions to be executed in parallel
	 * @return {@link Parallel}
	 */
	static Parallel Parallel(ParallelThreadContext threadContext, Task... tasks) {
		return new ParallelNode(threadContext, tasks);
	}

	static Parallel Parallel(Task... tasks) {
		return new ParallelNode(tasks);
	}

	/**
	 * Creates a {@link While} task.
	 * 
	 * @param predicate condition
	 * @param task      action to be executed while condition returns true
	 * @return {@link While}
	 */
	static While While(Predicate<TaskGraph> predicate, Task task) {
		return new WhileNode(predicate, task);
	}

	/**
	 * Creates a {@link If} task.
	 * 
	 * @param predicate condition
	 * @param task      action to be executed once condition returns true
	 * @return {@link If}
	 */
	static If If(Predicate<TaskGraph> predicate, Task task) {
		return new IfNode(predicate, task);
	}

	/**
	 * Creates a {@link Switch} task.
	 * 
	 * @param switchFn switch function
	 * @param <Value>  type of condition value
	 * @return {@link Switch}
	 */
	static <Value> Switch<Value> Switch(Function<TaskGraph, Value> switchFn) {
		return new SwitchNode<>(switchFn);
	}

	/**
	 * Create a {@link Retry} task which takes {@code taskToRetry} and retries at
	 * most {@code maxAttempts} times if task fails.
	 * 
	 * @param taskToRetry task to retry
	 * @param maxAttempts number of attempts to retry {@code taskToRetry}
	 * @param failTask    task to be executed when retry fails, could be set to
	 *                    {@code null}
	 * @return {@link Retry}
	 */
	static Retry Retry(Task taskToRetry, int maxAttempts, Task failTask) {
		return new RetryNode(taskToRetry, maxAttempts, failTask);
	}

	/**
	 * Creates an {@link Assert} task.
	 * 
	 * @param predicate predicate to be tested
	 * @param hint      hint
	 * @return {@link Assert}
	 */
	static Assert Assert(Predicate<TaskGraph> predicate, String hint) {
		return new AssertNode(predicate, hint);
	}
}
