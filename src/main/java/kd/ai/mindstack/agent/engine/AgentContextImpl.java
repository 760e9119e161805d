/*
 * Holds one agent's mutable runtime state and serves it through AgentContext. The constructor
 * registers the agent class's @OnEvent methods as listeners. Fields not set beforehand are filled
 * from DefaultConfiguration by onBuild, which also binds a session and creates the default memory.
 * During calls, getMemory switches to a per-memoryId memory when the call context names one.
 * getRuntimeModelOptions falls back to the defaults until options are merged, and reset clears
 * per-run state.
 */
package kd.ai.mindstack.agent.engine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import kd.ai.mindstack.agent.interceptor.chat.ChatInterceptor;
import kd.ai.mindstack.agent.interceptor.tool.ToolInterceptor;
import kd.ai.mindstack.agent.lifecycle.interrupt.Interrupt;
import kd.ai.mindstack.agent.lifecycle.safepoint.AbstractSafePoint;
import kd.ai.mindstack.agent.lifecycle.session.AgentSession;
import kd.ai.mindstack.agent.lifecycle.session.AgentSessionImpl;
import kd.ai.mindstack.agent.memory.Memory;
import kd.ai.mindstack.agent.memory.selector.MessageSelector;
import kd.ai.mindstack.agent.pipeline.ChatPipeline;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.agent.prompt.var.MapVarProvider;
import kd.ai.mindstack.agent.prompt.var.MixedVarProvider;
import kd.ai.mindstack.agent.reasoner.Reasoner;
import kd.ai.mindstack.agent.spec.annotation.OnEvent;
import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.agent.tool.service.ToolService;
import kd.ai.mindstack.agent.tool.service.ToolServiceImpl;
import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.event.Event;
import kd.ai.mindstack.event.EventBus;
import kd.ai.mindstack.event.EventEmitter;
import kd.ai.mindstack.event.EventEmitterImpl;
import kd.ai.mindstack.guardrail.DefaultGuardrailContext;
import kd.ai.mindstack.guardrail.Guardrail;
import kd.ai.mindstack.guardrail.GuardrailPhase;
import kd.ai.mindstack.guardrail.result.GuardrailResult;
import kd.ai.mindstack.guardrail.result.MaskResult;
import kd.ai.mindstack.guardrail.result.RefuseResult;
import kd.ai.mindstack.model.chat.ChatOptions;
import kd.ai.mindstack.model.chat.request.ToolChoice;
import kd.ai.mindstack.model.moderation.ModerationModel;
import kd.ai.mindstack.observation.ObservationContext;
import kd.ai.mindstack.observation.ObservationHandler;
import kd.ai.mindstack.provider.memory.MemoryProvider;
import kd.ai.mindstack.provider.model.ModelProvider;
import kd.ai.mindstack.provider.prompt.PromptProvider;
import kd.ai.mindstack.provider.tool.ToolProvider;
import kd.ai.mindstack.utils.Assert;
import kd.ai.mindstack.utils.ExceptionUtil;

public final class AgentContextImpl implements AgentContext {

    /**
     * Null for a top-level agent; setParent also points variable lookup at the parent's variables.
     */
    @Nullable
    private AgentContext parent;
    private String modelName;
    /**
     * 运行时chatOptions(实际generate时使用)
     */
    private ChatOptions runtimeModelOptions;
    /**
     * 默认的chatOptions，不能为null
     */
    ChatOptions defaultModelOptions;
    /**
     * 合并chatOptions条件
     */
    Predicate<Prompt> mergeModelOptionsCondition;
    /**
     * Package-private fields like this are assigned before onBuild; setDefaults fills any that are
     * still null.
     */
    ModelProvider modelProvider;
    MemoryProvider memoryProvider;
    final List<ChatInterceptor> chatInterceptors = new ArrayList<>();
    final List<ChatPipeline> pipelines = new ArrayList<>();
    final List<Guardrail> guardrails = new ArrayList<>();

    private ToolServiceImpl toolService = new ToolServiceImpl(this);
    final List<ToolInterceptor> toolInterceptors = new ArrayList<>();
    /**
     * Starts as AUTO; this class only exposes it through getToolChoice.
     */
    ToolChoice toolChoice = ToolChoice.AUTO;
    private final Class<?> agentCls;
    /**
     * Not assigned in this class, so getAgentInstance returns null until it is set elsewhere in
     * the package.
     */
    Object agentInstance;
    /**
     * Default memory created in onBuild; getMemory returns it when the current call names no
     * memoryId.
     */
    private Memory memory;
    /**
     * Memories created for memoryIds switched to during calls, keyed by memoryId
     */
    private Map<Long, Memory> switchedMemoryMap;
    Reasoner reasoner;


    /**
     * 事件触发器
     */
    EventEmitter eventEmitter = EventEmitter.create();

    /**
     * Not assigned in this class, so getInterrupt returns null until it is set.
     */
    Interrupt interrupt;

    /**
     * Bound in onBuild; getSession, getMemory's switching and reset all dereference it, so onBuild
     * must run first.
     */
    private AgentSession session;
    /**
     * Final. Its runtime layer is kept for the context's lifetime, while onBuild and setParent
     * swap the custom and parent layers.
     */
    private final ContextVarProvider contextVarProvider = new ContextVarProvider();
    PromptProvider promptProvider;
    ModerationModel moderationModel;
    /**
     * Factories kept in registration order; the getter hands out this live list.
     */
    private final List<Function<ObservationContext, ObservationHandler>> observationHandlerFactoryList = new ArrayList<>();
    ToolProvider toolProvider;
    /**
     * 构造上下文，并注册@OnEvent方法为事件监听器
     */
    AgentContextImpl(Class<?> agentCls) {
        this.agentCls = agentCls;
        // Runs after agentCls is set and relies on the eventEmitter field initializer having
        // already created the emitter.
        initEventListener();
    }

    /**
     * Finishes setup and must run before getSession, getMemory or reset, which use the session and
     * memory created here. A null sessionId or memoryId is replaced by a generated id.
     */
    void onBuild(Long sessionId, Long memoryId, MixedVarProvider varProvider, List<Message> messages,
                 MessageSelector messageSelector) {
        DefaultConfiguration defaultConfiguration = DefaultConfiguration.get();

        // Defaults must be applied before memoryProvider is used below; otherwise a context with
        // no configured memory provider would hit a null reference.
        setDefaults(defaultConfiguration);

        contextVarProvider.setCustomVarProvider(varProvider);

        // 确定sessionId / memoryId
        if (sessionId == null) {
            sessionId = defaultConfiguration.genLongId();
        }
        if (memoryId == null) {
            memoryId = defaultConfiguration.genLongId();
        }

        // 通过sessionManager完成上下文到会话的绑定
        this.session = defaultConfiguration.sessionManager().getOrCreateSession(sessionId, this);
        this.memory = memoryProvider.createMemory(sessionId, memoryId);
        // Without a selector from the builder, the configuration's default window applies.
        memory.setMessageSelector(messageSelector != null ? messageSelector : defaultConfiguration.createMessageSelector());
        // 初始化消息
        memory.add(messages);
        // The limit set on the builder (or the configured default) stays; only the countdown is
        // refilled.
        toolService.resetSequentialToolCalls();
    }

    /**
     * Fills only fields that are still null, so values configured on the context win over
     * configuration. defaultModelOptions must end up non-null because the runtime option methods
     * dereference it.
     */
    private void setDefaults(DefaultConfiguration defaultConfiguration) {
        if (defaultModelOptions == null) {
            this.defaultModelOptions = defaultConfiguration.createChatOptions();
        }
        if (this.mergeModelOptionsCondition == null) {
            this.mergeModelOptionsCondition = defaultConfiguration.createMergeModelOptionsCondition();
        }
        if (this.modelProvider == null) {
            this.modelProvider = defaultConfiguration.modelProvider();
        }
        if (this.memoryProvider == null) {
            this.memoryProvider = defaultConfiguration.memoryProvider();
        }
        if (this.promptProvider == null) {
            this.promptProvider = defaultConfiguration.promptProvider();
        }
        if (this.moderationModel == null) {
            this.moderationModel = defaultConfiguration.moderationModel();
        }
        if (this.modelName == null) {
            this.modelName = defaultConfiguration.chatModel();
        }
        if (this.toolProvider == null) {
            this.toolProvider = defaultConfiguration.toolProvider();
        }
    }

    /**
     * Scans only methods declared directly on the agent class, not inherited ones. Each OnEvent
     * annotation found, including repeated ones, registers its own listener, and once() listeners
     * fire a single time. The agent instance is fetched inside each listener, so it is resolved
     * when the event fires, not at construction. Runs again on an emitter set by the builder.
     */
    void initEventListener() {
        for (Method method : agentCls.getDeclaredMethods()) {
            OnEvent[] onEvents = method.getAnnotationsByType(OnEvent.class);
            for (OnEvent onEvent : onEvents) {
                if (onEvent.once()) {
                    eventEmitter.once(onEvent.value(), (event, arg) ->
                            invokeOnEventMethod(getToolService().getToolParser().getOrCreateAgentInstance(agentCls), method, arg)
                    );
                } else {
                    eventEmitter.on(onEvent.value(), (event, arg) ->
                            invokeOnEventMethod(getToolService().getToolParser().getOrCreateAgentInstance(agentCls), method, arg)
                    );
                }
            }
        }
    }

    /**
     * Fills parameters by type, checked in this order: EventBus, then EventEmitter, then
     * AgentContext, then Event or exactly Object. A parameter of any other type stays null, and a
     * null argument for a primitive parameter makes the call throw. Any throwable is rethrown
     * through ExceptionUtil.wrapAsRuntimeException.
     */
    private void invokeOnEventMethod(Object instance, Method onEventMethod, Event arg) {
        try {
            Object[] args = new Object[onEventMethod.getParameterCount()];
            Class<?>[] parameterTypes = onEventMethod.getParameterTypes();
            for (int i = 0; i < args.length; i++) {
                if (EventBus.class.isAssignableFrom(parameterTypes[i])) {
                    // The cast requires the emitter to be an EventEmitterImpl, whose bus id
                    // selects the bus.
                    args[i] = EventBus.get(((EventEmitterImpl) eventEmitter).getEventBusId());
                } else if (EventEmitter.class.isAssignableFrom(parameterTypes[i])) {
                    args[i] = eventEmitter;
                } else if (AgentContext.class.isAssignableFrom(parameterTypes[i])) {
                    args[i] = this;
                } else if (Event.class.isAssignableFrom(parameterTypes[i])
                        || Object.class == parameterTypes[i]) {
                    args[i] = arg;
                }
            }

            // Goes through MethodInvoker so default methods declared on agent interfaces can run
            // on the instance.
            MethodInvoker.invokeMethod(instance, onEventMethod, args);
        } catch (Throwable e) {
            throw ExceptionUtil.wrapAsRuntimeException(e);
        }
    }

    void setModelName(String modelName) {
        this.modelName = modelName;
    }


    /**
     * Passing null detaches the parent and makes the parent variable layer an empty provider.
     */
    public void setParent(AgentContextImpl parent) {
        this.parent = parent;
        this.contextVarProvider.setParentContextVarProvider(parent == null ? MapVarProvider.EMPTY : parent.contextVarProvider);
    }

    @Override
    @Nullable
    public AgentContext getParent() {
        return parent;
    }

    @Override
    public ContextVarProvider getContextVariables() {
        return contextVarProvider;
    }

    @Override
    public AgentSession getSession() {
        ((AgentSessionImpl) session).touch();
        return session;
    }

    @Override
    public Interrupt getInterrupt() {
        return interrupt;
    }

    @Override
    public void setReasoner(@Nullable Reasoner reasoner) {
        this.reasoner = reasoner;
    }

    @Override
    public Reasoner getReasoner() {
        return reasoner;
    }

    @Override
    public Class<?> getAgentClass() {
        return agentCls;
    }

    @Override
    public Object getAgentInstance() {
        return agentInstance;
    }

    @Override
    public String getModel() {
        return modelName;
    }

    @Override
    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    /**
     * Runs this agent's guardrails of one phase over the content, in the order they were added: a
     * MASK result hands its transformed content to the next guardrail, a REFUSE result ends the
     * run. Returns the REFUSE result, else the last MASK result, else PASS. The content is read
     * only when the phase has a guardrail, so a streamed reply is left unread otherwise.
     */
    public GuardrailResult guard(GuardrailPhase phase, Supplier<String> content, Map<String, Object> variables) {
        GuardrailResult result = GuardrailResult.pass();
        String text = null;
        for (Guardrail guardrail : guardrails) {
            if (guardrail.phase() != phase) {
                continue;
            }
            if (text == null) {
                text = content.get();
            }
            GuardrailResult current = guardrail.apply(new DefaultGuardrailContext(text, variables));
            if (current.type() == GuardrailResult.ResultType.REFUSE) {
                return current;
            }
            if (current.type() == GuardrailResult.ResultType.MASK) {
                result = current;
                text = guardedText(current, text);
            }
        }
        return result;
    }

    /**
     * The text that goes on after a guard result: a REFUSE result's message for the user, a MASK
     * result's transformed content, else the content as it was.
     */
    public static String guardedText(GuardrailResult result, String content) {
        switch (result.type()) {
            case REFUSE:
                return ((RefuseResult) result).getUserMessage();
            case MASK:
                return ((MaskResult) result).getTransformedContent();
            default:
                return content;
        }
    }

    /**
     * Rejects a null array or null elements before handing the tools to the tool service.
     */
    void addTools(ToolObject... tools) {
        Assert.notNull(tools, "tools cannot be null");
        Assert.noNullElements(tools, "tools cannot contain null elements");
        toolService.addTools(tools);
    }

    void setToolProvider(ToolProvider toolProvider) {
        Assert.notNull(toolProvider, "toolProvider cannot be null");
        this.toolProvider = toolProvider;
    }

    @Override
    public Memory getMemory() {
        // When the current call carries a memoryId, a memory for that id is created once through
        // this context's memory provider, under this session's id, and cached. For
        // example, two calls with memoryId 7 share one memory. With no call context or no
        // memoryId, the default memory is returned.
        AgentCallContext callCtx = AgentCallContext.get();
        if (callCtx != null) {
            Long memoryId = callCtx.getMemoryId();
            if (memoryId != null) {
                // memoryId存在，切换Memory
                if (switchedMemoryMap == null) {
                    // On the first switch the map is only created; the cache lookup is skipped
                    // because it would be empty.
                    switchedMemoryMap = new HashMap<>();
                } else {
                    Memory switchedMemory = switchedMemoryMap.get(memoryId);
                    if (switchedMemory != null) {
                        return switchedMemory;
                    }
                }
                Memory switchedMemory = memoryProvider.createMemory(session.getSessionId(), memoryId);
                switchedMemoryMap.put(memoryId, switchedMemory);
                return switchedMemory;
            }
        }
        return memory;
    }

    @Override
    public ModelProvider getModelProvider() {
        return modelProvider;
    }

    /**
     * Each merge starts again from the defaults, so runtime options from an earlier merge are
     * discarded rather than combined.
     */
    public void mergeRuntimeModelOptions(ChatOptions chatOptions) {
        this.runtimeModelOptions = defaultModelOptions.copyAndMerge(chatOptions);
    }

    @Override
    public ChatOptions getRuntimeModelOptions() {
        // Null before any merge and after reset; in that case the defaults are returned as they
        // are.
        if (this.runtimeModelOptions == null) {
            return defaultModelOptions;
        }
        return this.runtimeModelOptions;
    }

    public Predicate<Prompt> getMergeModelOptionsCondition() {
        return mergeModelOptionsCondition;
    }

    // 重置上下文
    public void reset() {
        // Clears per-run state: runtime options fall back to the defaults, sequential tool calls
        // are reset, and the session's safe point is reset. The safe point is cast to
        // AbstractSafePoint.
        this.runtimeModelOptions = null;
        this.toolService.resetSequentialToolCalls();
        ((AbstractSafePoint) getSession().getSafePoint()).reset();
    }

    @Override
    public List<ChatInterceptor> getChatInterceptors() {
        // Read-only view over the live list, so later additions inside the package stay visible
        // but callers cannot modify it.
        return Collections.unmodifiableList(chatInterceptors);
    }

    @Override
    public List<ChatPipeline> getPipelines() {
        return Collections.unmodifiableList(pipelines);
    }

    @Override
    public PromptProvider getPromptProvider() {
        return promptProvider;
    }

    @Override
    public ToolProvider getToolProvider() {
        return toolProvider;
    }

    @Override
    public ToolService getToolService() {
        return toolService;
    }

    @Override
    public List<ToolInterceptor> getToolInterceptors() {
        return Collections.unmodifiableList(toolInterceptors);
    }

    @Override
    public ModerationModel getModerationModel() {
        return moderationModel;
    }

    public ToolChoice getToolChoice() {
        return toolChoice;
    }

    void observation(Function<ObservationContext, ObservationHandler> handlerFactory) {
        this.observationHandlerFactoryList.add(handlerFactory);
    }

    /**
     * Unlike the interceptor getters, this returns the live mutable list.
     */
    public List<Function<ObservationContext, ObservationHandler>> getObservationHandlerFactoryList() {
        return observationHandlerFactoryList;
    }

}
