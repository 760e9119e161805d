/*
 * Pairs a task id and description with a function that produces the task's string output from an
 * AgentContext.
 */
package kd.ai.mindstack.lib.agents.orchestrator;

import java.util.function.Function;

import kd.ai.mindstack.agent.engine.AgentContext;

/**
 * An executable task that can be run by a TaskExecutor.
 */
public class ExecutableTask {
    private final String id;
    private final String description;
    private final Function<AgentContext, String> executor;

    public ExecutableTask(String id, String description, Function<AgentContext, String> executor) {
        this.id = id;
        this.description = description;
        this.executor = executor;
    }

    public String execute(AgentContext context) {
        // Each call runs the stored function again and nothing is cached, so executing a task
        // twice repeats any side effects.
        return executor.apply(context);
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
