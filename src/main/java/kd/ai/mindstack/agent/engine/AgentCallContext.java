/*
 * Keeps a per-thread chain of nested agent calls. Constructing an instance records the thread's
 * current context as its parent and installs itself; close restores that parent, or clears the
 * slot at the root. Instances come only from setup and belong in try-with-resources, because one
 * left open stays current and becomes the parent of every later call on that thread.
 * getAgentContext gives package code the innermost agent's context without passing it around.
 */
package kd.ai.mindstack.agent.engine;

import kd.ai.mindstack.config.DefaultConfiguration;

/**
 * Call context for agent operations.
 *
 * <p>Tracks the current agent call with metadata including agent name,
 * endpoint, memory ID, and parent context for nested calls.
 *
 * <p>Uses thread-local storage to keep the call context of the current thread.
 */
public final class AgentCallContext implements AutoCloseable {
    /**
     * Holds the innermost open call for this thread; null when no agent call is in progress.
     */
    private static final ThreadLocal<AgentCallContext> current = new ThreadLocal<>();

    /**
     * Creates a new call context.
     *
     * @param agentName the agent name
     * @param endpoint  the endpoint identifier
     * @param memoryId  the memory ID (may be null)
     * @param context   the agent context
     * @return the new call context
     */
    public static AgentCallContext setup(String agentName, String endpoint, Long memoryId, AgentContext context) {
        return new AgentCallContext(agentName, endpoint, memoryId, context);
    }

    /**
     * Gets the current agent context from thread-local storage.
     *
     * @return the current agent context, or null if not set
     */
    static AgentContext getAgentContext() {
        AgentCallContext callContext = current.get();
        return callContext == null ? null : callContext.context;
    }

    /**
     * Gets the current call context from thread-local storage.
     *
     * @return the current call context, or null if not set
     */
    public static AgentCallContext get() {
        return current.get();
    }

    private final Long memoryId;
    private final String agentName;
    private final String endpoint;
    private final AgentContext context;
    private final AgentCallContext parent;
    private final long agentCallId;

    /**
     * Creates the context and makes it the current one, remembering the previous one as parent.
     */
    private AgentCallContext(String agentName, String endpoint, Long memoryId, AgentContext context) {
        this.agentName = agentName;
        this.endpoint = endpoint;
        this.memoryId = memoryId;
        this.context = context;
        // A new ID is drawn from DefaultConfiguration for each call, so nested calls each get
        // their own ID.
        this.agentCallId = DefaultConfiguration.get().genLongId();
        // The previous value must be read before set; in the other order the context would become
        // its own parent.
        this.parent = current.get();
        current.set(this);
    }

    /**
     * Gets the agent name.
     *
     * @return the agent name
     */
    public String getAgentName() {
        return agentName;
    }

    /**
     * Gets the endpoint identifier.
     *
     * @return the endpoint
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Gets the agent call ID.
     *
     * @return the unique call ID
     */
    public long getAgentCallId() {
        return agentCallId;
    }

    /**
     * Gets the memory ID.
     *
     * @return the memory ID (may be null)
     */
    public Long getMemoryId() {
        return memoryId;
    }

    /**
     * Gets the agent context.
     *
     * @return the agent context
     */
    public AgentContext getContext() {
        return context;
    }

    /**
     * Gets the parent call context.
     *
     * @return the parent context, or null if this is the root
     */
    public AgentCallContext getParent() {
        return parent;
    }

    /**
     * Closes this call context and restores the parent context.
     *
     * <p>If this is the root context, clears the thread-local storage.
     * Otherwise, restores the parent context as the current context.
     */
    @Override
    public void close() {
        if (parent == null) {
            // remove rather than set(null), so no entry stays in the thread's map once the root
            // call ends.
            current.remove();
        } else {
            current.set(parent);
        }
    }
}
