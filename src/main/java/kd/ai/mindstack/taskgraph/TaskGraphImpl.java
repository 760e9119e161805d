/*
 * Holds the state of one task graph: its name, event emitter, shared context, default options,
 * registered listeners and an interrupt flag. The public hooks pass each before or after event to
 * every listener in registration order. Interruption combines the graph's own flag with the
 * calling thread's interrupt status.
 */
package kd.ai.mindstack.taskgraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.ai.mindstack.event.EventEmitter;

public final class TaskGraphImpl implements TaskGraph {
    private final String name;
    private final List<TaskNodeListener> listeners = new ArrayList<>();
    private final TaskGraphContext context = new TaskGraphContext();
    private final EventEmitter emitter;
    private final TaskGraphOptions options = TaskGraphOptions.defaultOptions();
    private final AtomicBoolean interrupted = new AtomicBoolean();

    TaskGraphImpl(String name) {
        // When no emitter is given, each graph gets its own from EventEmitter.create().
        this(name, EventEmitter.create());
    }

    TaskGraphImpl(String name, EventEmitter emitter) {
        this.name = name;
        this.emitter = emitter;
    }

    @Override
    public TaskGraph addListener(TaskNodeListener listener) {
        listeners.add(listener);
        return this;
    }

    @Override
    public boolean removeListener(TaskNodeListener listener) {
        return listeners.remove(listener);
    }

    @Override
    public List<TaskNodeListener> listeners() {
        // This is a read-only view, not a copy, so later add or remove calls show through it.
        return Collections.unmodifiableList(listeners);
    }

    public void onBeforeExecute(Task task) {
        for (TaskNodeListener listener : listeners) {
            listener.onBeforeExecute(task, this);
        }
    }

    public void onAfterExecute(Task task) {
        for (TaskNodeListener listener : listeners) {
            listener.onAfterExecute(task, this);
        }
    }

    @Override
    public EventEmitter emitter() {
        return emitter;
    }

    @Override
    public TaskGraphContext context() {
        return context;
    }

    @Override
    public TaskGraphOptions options() {
        return options;
    }

    @Override
    public void interrupt() {
        this.interrupted.set(true);
    }

    @Override
    public boolean isInterrupted() {
        // Returns true if interrupt() was called on this graph or the calling thread is
        // interrupted; neither flag is cleared here.
        return this.interrupted.get() || Thread.currentThread().isInterrupted();
    }

    @Override
    public void clearInterrupted() {
        this.interrupted.set(false);
        // Thread.interrupted() clears the status of the calling thread only, not of other threads
        // running tasks of this graph.
        Thread.interrupted();
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
