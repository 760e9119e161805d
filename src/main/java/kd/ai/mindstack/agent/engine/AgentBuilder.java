/*
 * Declares the fluent setup surface for agents. Every setter returns the builder, so calls chain,
 * and build returns an instance of the type passed to create. Settings cover model and options,
 * seed messages, prompt variables, memory, tools, interceptors and pipelines, moderation,
 * reasoning, observation, events and interrupts. They are collected on the builder and handed over
 * when build runs. create is the only entry point, and it binds the interface to its
 * package-private implementation.
 */
package kd.ai.mindstack.agent.engine;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import kd.ai.mindstack.agent.interceptor.Interceptor;
import kd.ai.mindstack.agent.lifecycle.interrupt.Interrupt;
import kd.ai.mindstack.agent.memory.selector.MessageSelector;
import kd.ai.mindstack.agent.pipeline.ChatPipeline;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.agent.prompt.var.VarProvider;
import kd.ai.mindstack.agent.reasoner.Reasoner;
import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.event.EventEmitter;
import kd.ai.mindstack.guardrail.Guardrail;
import kd.ai.mindstack.model.chat.ChatOptions;
import kd.ai.mindstack.model.chat.request.ToolChoice;
import kd.ai.mindstack.model.moderation.ModerationModel;
import kd.ai.mindstack.observation.ObservationContext;
import kd.ai.mindstack.observation.ObservationHandler;
import kd.ai.mindstack.provider.memory.MemoryProvider;
import kd.ai.mindstack.provider.tool.ToolProvider;

/**
 * Builder for constructing agent instances with various configurations.
 *
 * <p>This interface provides a fluent API for configuring agents including:
 * model settings, prompts, memory, tools, interceptors, and more.
 *
 * @param <Agent> The agent interface type
 */
public interface AgentBuilder<Agent> {

    /**
     * Creates a new agent builder for the specified agent class.
     *
     * @param agentCls the agent class to build
     * @param <T>      the agent type
     * @return a new AgentBuilder instance
     */
    static <T> AgentBuilder<T> create(Class<T> agentCls) {
        // Each call yields a new builder with its own context. Its constructor already creates the
        // agent instance and registers the tools declared on agentCls, so two builders for the
        // same class get separate contexts.
        return new AgentBuilderImpl<>(agentCls);
    }

    /**
     * Builds and returns the configured agent instance.
     *
     * @return the built agent instance
     */
    Agent build();

    /**
     * Sets the model name to use for this agent.
     *
     * @param modelName the model identifier
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> model(String modelName);

    /**
     * Sets the default model options for this agent.
     *
     * @param options the default model options
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> modelOptions(ChatOptions options);

    /**
     * Sets a condition to merge model options from prompts.
     *
     * <p>When set, model options configured in prompts will be merged
     * with the default model options if the condition is met.
     *
     * @param condition predicate to determine whether to merge model options
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> mergeModelOptions(Predicate<Prompt> condition);

    /**
     * Adds a system message to the conversation.
     *
     * @param message the system message content
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> system(String message);

    /**
     * Adds a system message from a prompt.
     *
     * @param message the prompt to be rendered as system message
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> system(Prompt message);

    /**
     * Adds a user message to the conversation.
     *
     * @param message the user message content
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> user(String message);

    /**
     * Adds a user message from a prompt.
     *
     * @param message the prompt to be rendered as user message
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> user(Prompt message);

    /**
     * Adds an assistant message to the conversation.
     *
     * @param message the assistant message content
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> assistant(String message);

    /**
     * Adds an assistant message from a prompt.
     *
     * @param message the prompt to be rendered as assistant message
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> assistant(Prompt message);

    /**
     * Adds multiple messages to the conversation.
     *
     * @param messages the messages to add
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> messages(Message... messages);

    /**
     * Adds variables as key-value pairs for prompt rendering.
     *
     * <p>Variables are used to replace placeholders in prompts.
     *
     * @param kvs the variables as alternating key-value pairs
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> variables(Object... kvs);

    /**
     * Adds variables from a map for prompt rendering.
     *
     * @param variables map of variable names to values
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> variables(Map<String, Object> variables);

    /**
     * Adds a variable provider for dynamic variable resolution.
     *
     * @param varProvider provider for dynamic variable values
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> variables(VarProvider varProvider);

    /**
     * Sets a custom memory provider for conversation history.
     *
     * @param memoryProvider the memory provider implementation
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> memoryProvider(MemoryProvider memoryProvider);

    /**
     * Sets a message selector to filter conversation history.
     *
     * <p>The selector determines which messages are included in the
     * context based on the current memory state.
     *
     * @param selector the message selector to use
     * @return this builder for method chaining
     * @see MessageSelector
     */
    AgentBuilder<Agent> memoryWindow(MessageSelector selector);

    /**
     * Sets the initial memory ID for agent.
     *
     * @param memoryId the memory identifier
     * @return this builder for method chaining
     */

    public AgentBuilder<Agent> memoryId(long memoryId);

    /**
     * Sets the initial session ID for agent.
     *
     * @param sessionId the session identifier
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> sessionId(long sessionId);

    /**
     * Adds tools to the agent.
     *
     * <p>Tools are functions that the agent can call to perform actions.
     *
     * @param tools the tool objects to add
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> tools(ToolObject... tools);

    /**
     * Adds tools from a class using a filter.
     *
     * <p>Only tools that match the filter will be added.
     *
     * @param toolClass  the class containing tool methods
     * @param toolFilter filter to select which tools to add
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> tools(Class<?> toolClass, Predicate<ToolObject> toolFilter);

    /**
     * Adds tools from an instance using a filter.
     *
     * <p>Only tools that match the filter will be added.
     *
     * @param toolInstance the instance containing tool methods
     * @param toolFilter   filter to select which tools to add
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> tools(Object toolInstance, Predicate<ToolObject> toolFilter);

    /**
     * Adds tools from tool identifiers using a filter.
     *
     * <p>The tools are resolved from the identifiers by the {@link ToolProvider}.
     *
     * @param identifiers list of tool identifiers
     * @param toolFilter  filter to select which tools to add
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> tools(List<String> identifiers, Predicate<ToolObject> toolFilter);

    /**
     * Sets a custom tool provider.
     *
     * @param toolProvider the tool provider for dynamic tool resolution
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> toolProvider(ToolProvider toolProvider);

    /**
     * Adds another agent's methods as tools.
     *
     * <p>Allows composing agents into tools for other agents.
     *
     * @param agent             the agent instance
     * @param toolFilter        filter to select which methods to expose
     * @param shareEventEmitter whether to share the event emitter
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> agentAsTools(Object agent, Predicate<ToolObject> toolFilter, boolean shareEventEmitter);

    /**
     * Sets the default tool choice strategy.
     *
     * <p>Controls how the model selects tools in chat requests.
     *
     * @param toolChoice the tool choice strategy
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> toolChoice(ToolChoice toolChoice);

    /**
     * Sets the maximum number of tool calls.
     *
     * @param maxCalls the maximum number of tool calls
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> maxToolCalls(int maxCalls);

    /**
     * Adds chat pipelines to the agent.
     *
     * @param pipelines the pipelines to add
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> pipelines(ChatPipeline... pipelines);

    /**
     * Adds interceptors to the agent.
     *
     * <p>Interceptors allow custom behavior during chat and tool execution.
     *
     * @param interceptors the interceptors to add
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> interceptors(Interceptor... interceptors);

    /**
     * Adds guardrails to the agent.
     *
     * @param guardrails the guardrails to add
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> guardrails(Guardrail... guardrails);

    /**
     * Sets a moderation model for content filtering.
     *
     * @param model the moderation model
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> moderation(ModerationModel model);

    /**
     * Sets a custom reasoner for the agent.
     *
     * @param reasoner the reasoner, may be null
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> reasoner(@Nullable Reasoner reasoner);

    /**
     * Sets a custom observation handler factory.
     *
     * @param handlerFactory factory to create observation handlers
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> observation(Function<ObservationContext, ObservationHandler> handlerFactory);

    /**
     * Sets a custom event emitter.
     *
     * @param eventEmitter the event emitter for agent events
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> eventEmitter(EventEmitter eventEmitter);

    /**
     * Sets the interrupt for the agent.
     *
     * @param interrupt the interrupt configuration
     * @return this builder for method chaining
     */
    AgentBuilder<Agent> interrupt(Interrupt interrupt);


}
