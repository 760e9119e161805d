/*
 * Most settings are written straight into one AgentContextImpl as they arrive. Seed messages,
 * variable providers, the message selector, the session ID and the memory ID stay in local fields
 * until build passes them to onBuild. The constructor creates the agent instance first and
 * registers the tools declared on the agent class, so later tool, interceptor and pipeline calls
 * add to lists that context already holds. Every tools overload and agentAsTools funnel into
 * tools(ToolObject...), which checks for nulls and calls context.addTools. Prompt-based message
 * methods render at once and may merge the prompt's model options, while string-based system and
 * user messages defer rendering through a supplier.
 */
package kd.ai.mindstack.agent.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import kd.ai.mindstack.agent.interceptor.Interceptor;
import kd.ai.mindstack.agent.interceptor.Ordered;
import kd.ai.mindstack.agent.interceptor.chat.ChatInterceptor;
import kd.ai.mindstack.agent.interceptor.tool.ToolInterceptor;
import kd.ai.mindstack.agent.lifecycle.interrupt.Interrupt;
import kd.ai.mindstack.agent.memory.selector.MessageSelector;
import kd.ai.mindstack.agent.pipeline.ChatPipeline;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.agent.prompt.var.MapVarProvider;
import kd.ai.mindstack.agent.prompt.var.MixedVarProvider;
import kd.ai.mindstack.agent.prompt.var.VarProvider;
import kd.ai.mindstack.agent.reasoner.Reasoner;
import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.agent.tool.service.ToolServiceImpl;
import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.data.message.SystemMessage;
import kd.ai.mindstack.data.message.UserMessage;
import kd.ai.mindstack.event.EventEmitter;
import kd.ai.mindstack.event.EventEmitterImpl;
import kd.ai.mindstack.guardrail.Guardrail;
import kd.ai.mindstack.model.chat.ChatOptions;
import kd.ai.mindstack.model.chat.request.ToolChoice;
import kd.ai.mindstack.model.moderation.ModerationModel;
import kd.ai.mindstack.observation.ObservationContext;
import kd.ai.mindstack.observation.ObservationHandler;
import kd.ai.mindstack.observation.log.Logable;
import kd.ai.mindstack.provider.memory.MemoryProvider;
import kd.ai.mindstack.provider.tool.ToolProvider;
import kd.ai.mindstack.utils.AgentUtil;
import kd.ai.mindstack.utils.Assert;
import kd.ai.mindstack.utils.Maps;

final class AgentBuilderImpl<T> implements AgentBuilder<T>, Logable {
    /**
     * The one context that receives every direct setting; build returns the agent instance it
     * holds.
     */
    private final AgentContextImpl context;
    /**
     * Gathers every variable source added through the three variables overloads, and is passed to
     * onBuild as a single provider.
     */
    private final MixedVarProvider varProvider = new MixedVarProvider();
    /**
     * Seed messages in chaining order; system, user, assistant and messages calls interleave here
     * exactly as they were made.
     */
    private final List<Message> messages = new ArrayList<>();
    private MessageSelector messageSelector;
    /**
     * Boxed so that null means never set; the setters take a primitive long, so once set these
     * cannot go back to null.
     */
    private Long sessionId = null;
    private Long memoryId = null;

    AgentBuilderImpl(Class<T> agentCls) {
        this.context = new AgentContextImpl(agentCls);
        // Created before any setting is applied and given the same context, so settings made
        // afterwards reach it through that context.
        this.context.agentInstance = AgentObject.createInstance(context);
        // register all tools declared on the agent class by default
        tools(agentCls, t -> true);
    }


    @Override
    public T build() {
        // Hands the locally held session, memory, variables, messages and selector to the context,
        // which until now had not received them.
        context.onBuild(sessionId, memoryId, varProvider, messages, messageSelector);
        // Unchecked cast; correct only because the instance was created from a context built for
        // agentCls.
        return (T) context.getAgentInstance();
    }

    @Override
    public AgentBuilder<T> sessionId(long sessionId) {
        // No range check, so zero or negative IDs are stored as given.
        this.sessionId = sessionId;
        return this;
    }

    @Override
    public AgentBuilder<T> model(String modelName) {
        // Only null is rejected here; an empty model name passes through.
        Assert.ensureNotNull(modelName, "model cannot be null");
        context.setModelName(modelName);
        return this;
    }


    @Override
    public AgentBuilder<T> system(String message) {
        Assert.notNull(message, "messages cannot be null");
        // Rendering is deferred: the supplier renders the text as a Prompt against the context
        // whenever it is invoked, not at this call.
        messages.add(new SystemMessage(() -> new Prompt(message).render(context)));
        return this;
    }

    @Override
    public AgentBuilder<T> system(Prompt message) {
        Assert.notNull(message, "messages cannot be null");
        // Rendered now, at builder time, unlike system(String), so the stored message holds
        // finished text.
        messages.add(new SystemMessage(message.render(context)));
        // Called for every Prompt-based message; AgentUtil decides from the prompt and the context
        // whether any of its options are merged.
        AgentUtil.mergeModelOptions(message, context);
        return this;
    }

    @Override
    public AgentBuilder<T> assistant(String message) {
        Assert.notNull(message, "messages cannot be null");
        // Stored as literal text: unlike the string forms of system and user, no Prompt rendering
        // is applied, so placeholders stay as written.
        messages.add(AIMessage.fromText(message));
        return this;
    }

    @Override
    public AgentBuilder<T> assistant(Prompt message) {
        Assert.notNull(message, "messages cannot be null");
        // Rendered once here and stored as fixed text.
        messages.add(AIMessage.fromText(message.render(context)));
        AgentUtil.mergeModelOptions(message, context);
        return this;
    }

    @Override
    public AgentBuilder<T> user(String message) {
        Assert.notNull(message, "messages cannot be null");
        // Deferred through a supplier, like system(String).
        messages.add(new UserMessage(() -> new Prompt(message).render(context)));
        return this;
    }


    @Override
    public AgentBuilder<T> user(Prompt message) {
        Assert.notNull(message, "messages cannot be null");
        // Rendered eagerly, like system(Prompt).
        messages.add(new UserMessage(message.render(context)));
        AgentUtil.mergeModelOptions(message, context);
        return this;
    }


    @Override
    public AgentBuilder<T> messages(Message... messages) {
        Assert.notNull(messages, "messages cannot be null");
        // The whole array is checked before anything is added, so if the check fails no message
        // from this call has been stored.
        Assert.noNullElements(messages, "messages cannot contain null elements");
        this.messages.addAll(Arrays.asList(messages));
        return this;
    }

    @Override
    public AgentBuilder<T> variables(Object... kvs) {
        // kvs alternate key then value; for example variables("lang", "en", "n", 3) yields lang=en
        // and n=3. This overload does no check of its own, so odd counts or null keys are left to
        // Maps.of.
        varProvider.insert(new MapVarProvider(Maps.of(kvs)));
        return this;
    }

    @Override
    public AgentBuilder<T> variables(Map<String, Object> variables) {
        Assert.ensureNotNull(variables, "variables cannot be null");
        // Each call inserts a separate provider, so repeated calls add sources rather than replace
        // earlier ones.
        varProvider.insert(new MapVarProvider(variables));
        return this;
    }

    @Override
    public AgentBuilder<T> variables(VarProvider varProvider) {
        Assert.ensureNotNull(varProvider, "varProvider cannot be null");
        // The field is qualified with this because the parameter shadows it.
        this.varProvider.insert(varProvider);
        return this;
    }


    @Override
    public AgentBuilder<T> memoryProvider(MemoryProvider memoryProvider) {
        Assert.ensureNotNull(memoryProvider, "memoryProvider cannot be null");
        // Replaces any earlier provider; the last call wins.
        context.memoryProvider = memoryProvider;
        return this;
    }

    @Override
    public AgentBuilder<T> memoryWindow(MessageSelector selector) {
        Assert.ensureNotNull(selector, "selector cannot be null");
        // Kept on the builder and passed to the context only at build.
        this.messageSelector = selector;
        return this;
    }

    @Override
    public AgentBuilder<T> memoryId(long memoryId) {
        this.memoryId = memoryId;
        return this;
    }

    @Override
    public AgentBuilder<T> tools(Object toolInstance, Predicate<ToolObject> toolFilter) {
        Assert.ensureNotNull(toolInstance, "toolInstance cannot be null");
        Assert.ensureNotNull(toolFilter, "toolFilter cannot be null");

        // A Class typed as Object lands in this overload, so it is routed to the class overload
        // instead of being parsed as an instance.
        if (toolInstance instanceof Class) {
            tools((Class) toolInstance, toolFilter);
        } else {
            // Each parsed tool is tested on its own; tools the filter rejects are skipped without
            // notice.
            for (ToolObject toolObject : context.getToolService().getToolParser().getOrToolObjects(toolInstance)) {
                if (toolFilter.test(toolObject)) {
                    tools(toolObject);
                }
            }
        }
        return this;
    }

    @Override
    public AgentBuilder<T> tools(List<String> identifiers, Predicate<ToolObject> toolFilter) {
        Assert.notNull(identifiers, "identifiers cannot be null");
        // Identifiers resolve through the provider the context holds at this moment, so
        // toolProvider must be called first for a custom provider to apply here; without one the
        // configured default provider is used.
        ToolProvider provider = context.getToolProvider() != null ? context.getToolProvider()
                : DefaultConfiguration.get().toolProvider();
        for (String id : identifiers) {
            // Null identifiers are skipped, as are identifiers for which the provider returns
            // null.
            if (id == null) {
                continue;
            }
            List<ToolObject> tools = provider.getTool(id);
            if (tools == null) {
                continue;
            }
            for (ToolObject tool : tools) {
                if (toolFilter.test(tool)) {
                    tools(tool);
                }
            }
        }
        return this;
    }

    @Override
    public AgentBuilder<T> tools(Class<?> toolClass, Predicate<ToolObject> toolFilter) {
        Assert.ensureNotNull(toolClass, "toolClass cannot be null");
        Assert.ensureNotNull(toolFilter, "toolFilter cannot be null");
        // Same parsing path as the constructor's default registration; repeating it for agentCls
        // passes those tools to addTools again, and the context decides how duplicates are
        // handled.
        for (ToolObject toolObject : context.getToolService().getToolParser().getOrToolObjects(toolClass)) {
            if (toolFilter.test(toolObject)) {
                tools(toolObject);
            }
        }
        return this;
    }

    @Override
    public AgentBuilder<T> tools(ToolObject... tools) {
        Assert.notNull(tools, "tools cannot be null");
        Assert.noNullElements(tools, "tools cannot contain null elements");
        // Single sink for every tools overload and for agentAsTools.
        context.addTools(tools);
        return this;
    }

    /**
     * Casts the context's tool service to ToolServiceImpl, which throws ClassCastException for any
     * other implementation; maxCalls is not range-checked here.
     */
    @Override
    public AgentBuilder<T> maxToolCalls(int maxCalls) {
        ((ToolServiceImpl) context.getToolService()).setMaxToolCalls(maxCalls);
        return this;
    }


    @Override
    public AgentBuilder<T> toolProvider(ToolProvider toolProvider) {
        Assert.notNull(toolProvider, "toolProvider cannot be null");
        // Affects only tools(List, Predicate) calls made after this one, since that overload reads
        // the provider when it runs.
        context.setToolProvider(toolProvider);
        return this;
    }

    @Override
    public AgentBuilder<T> reasoner(@Nullable Reasoner reasoner) {
        // Null is accepted and passed to the context unchanged.
        context.setReasoner(reasoner);
        return this;
    }

    @Override
    public AgentBuilder<T> observation(Function<ObservationContext, ObservationHandler> handlerFactory) {
        Assert.notNull(handlerFactory, "handlerFactory cannot be null");
        context.observation(handlerFactory);
        return this;
    }

    @Override
    public AgentBuilder<T> eventEmitter(EventEmitter eventEmitter) {
        Assert.notNull(eventEmitter, "eventEmitter cannot be null");
        // The current emitter cannot be replaced once it reports isMerged; the cast assumes it is
        // an EventEmitterImpl.
        if (((EventEmitterImpl) context.eventEmitter).isMerged()) {
            throw new IllegalStateException("Agent is sharing event emitter, can not assign again.");
        }
        context.eventEmitter = eventEmitter;
        context.initEventListener();
        return this;
    }

    @Override
    public AgentBuilder<T> interrupt(Interrupt interrupt) {
        Assert.notNull(interrupt, "interrupt cannot be null");
        context.interrupt = interrupt;
        return this;
    }


    @Override
    public AgentBuilder<T> modelOptions(ChatOptions options) {
        Assert.notNull(options, "modelOptions cannot be null");
        // Replaces any earlier default options as a whole.
        context.defaultModelOptions = options;
        return this;
    }

    @Override
    public AgentBuilder<T> mergeModelOptions(Predicate<Prompt> condition) {
        Assert.notNull(condition, "condition cannot be null");
        // Prompt messages already added ran AgentUtil.mergeModelOptions before this condition was
        // stored in the context.
        context.mergeModelOptionsCondition = condition;
        return this;
    }

    @Override
    public AgentBuilder<T> toolChoice(ToolChoice toolChoice) {
        Assert.notNull(toolChoice, "toolChoice cannot be null");
        context.toolChoice = toolChoice;
        return this;
    }


    @Override
    public AgentBuilder<T> agentAsTools(Object agent, Predicate<ToolObject> toolFilter, boolean shareEventEmitter) {
        Assert.notNull(agent, "agent cannot be null");
        Assert.notNull(toolFilter, "toolFilter cannot be null");
        // asTools receives this builder's context and the sharing flag, so event-emitter sharing
        // is settled there; the filter then picks among the tools it returns.
        for (ToolObject tool : AgentObject.asTools(agent, shareEventEmitter, context)) {
            if (toolFilter.test(tool)) {
                this.tools(tool);
            }
        }
        return this;
    }


    @Override
    public AgentBuilder<T> interceptors(Interceptor... interceptors) {
        Assert.notNull(interceptors, "interceptors cannot be null");
        Assert.noNullElements(interceptors, "interceptors cannot contain null elements");
        // Flags record which list received an interceptor, so only lists that changed in this call
        // are re-sorted.
        boolean chatInterceptorAdded = false;
        boolean toolInterceptorAdded = false;
        for (Interceptor interceptor : interceptors) {
            if (interceptor instanceof ChatInterceptor) {
                context.chatInterceptors.add((ChatInterceptor) interceptor);
                chatInterceptorAdded = true;
            } else if (interceptor instanceof ToolInterceptor) {
                context.toolInterceptors.add((ToolInterceptor) interceptor);
                toolInterceptorAdded = true;
            } else {
                // Interceptors that are neither chat nor tool interceptors are logged and dropped
                // rather than rejected.
                logger.warn("Ignore unknown interceptor: " + interceptor);
            }
        }

        // The whole list is re-sorted, including interceptors from earlier calls, so position
        // follows getOrder (lower first), not call order; for example, orders 10 then 1 end with
        // the order-1 interceptor first.
        Comparator<Interceptor> cp = Comparator.comparingInt(Ordered::getOrder);
        if (chatInterceptorAdded) {
            context.chatInterceptors.sort(cp);
        }
        if (toolInterceptorAdded) {
            context.toolInterceptors.sort(cp);
        }
        return this;
    }


    @Override
    public AgentBuilder<T> pipelines(ChatPipeline... pipelines) {
        Assert.notNull(pipelines, "pipelines cannot be null");
        Assert.noNullElements(pipelines, "pipelines cannot contain null elements");
        context.pipelines.addAll(Arrays.asList(pipelines));
        // Re-sorted on every call, so pipelines from all calls end ordered by ascending getOrder.
        context.pipelines.sort(Comparator.comparingInt(Ordered::getOrder));
        return this;
    }

    @Override
    public AgentBuilder<T> moderation(ModerationModel model) {
        Assert.notNull(model, "moderation cannot be null");
        // Only one moderation model is kept; later calls replace it.
        context.moderationModel = model;
        return this;
    }

    @Override
    public AgentBuilder<T> guardrails(Guardrail... guardrails) {
        Assert.noNullElements(guardrails, "guardrails cannot contain null elements");
        context.guardrails.addAll(Arrays.asList(guardrails));
        return this;
    }


}
