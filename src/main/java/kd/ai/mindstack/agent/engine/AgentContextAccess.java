/*
 * Lets agent specs declare a context getter; without an override, the default returns null.
 */
package kd.ai.mindstack.agent.engine;

/**
 * Allows access to the {@link AgentContext} when this ability is explicitly declared
 * by the agent spec (top-level interface or nested interface).
 */
public interface AgentContextAccess {

    /**
     * Returns the {@link AgentContext}; {@code null} unless provided otherwise.
     */
    default AgentContext getAgentContext() {
        return null;
    }
}
