package kd.ai.mindstack.agent.engine;

/**
 * An internal interface which can be implemented by agent implementations to provide access to {@link AgentContext}.
 *
 * @see AgentContext
 */
@FunctionalInterface
public interface AgentContextAware {

    /**
     * Method to get the {@link AgentContext} for the agent implementation.
     *
     * @return The {@link AgentContext}.
     */
    AgentContext __getContext();
}
