/*
 * Defines the runtime view of one agent: model name and options, providers, memory, variables,
 * tools, interceptors, pipelines, events, session, interrupt and reasoner, plus a parent link for
 * nested agents. The static lookups find a context either from the call in progress or from an
 * agent object.
 */
package kd.ai.mindstack.agent.engine;

import java.util.List;

import javax.annotation.Nullable;

import kd.ai.mindstack.agent.interceptor.chat.ChatInterceptor;
import kd.ai.mindstack.agent.interceptor.tool.ToolInterceptor;
import kd.ai.mindstack.agent.lifecycle.interrupt.Interrupt;
import kd.ai.mindstack.agent.lifecycle.session.AgentSession;
import kd.ai.mindstack.agent.memory.Memory;
import kd.ai.mindstack.agent.pipeline.ChatPipeline;
import kd.ai.mindstack.agent.reasoner.Reasoner;
import kd.ai.mindstack.agent.tool.service.ToolService;
import kd.ai.mindstack.event.EventEmitter;
import kd.ai.mindstack.model.chat.ChatOptions;
import kd.ai.mindstack.model.moderation.ModerationModel;
import kd.ai.mindstack.provider.model.ModelProvider;
import kd.ai.mindstack.provider.prompt.PromptProvider;
import kd.ai.mindstack.provider.tool.ToolProvider;

public interface AgentContext {

    /**
     * Delegates to AgentCallContext, so the result is whatever context it tracks for the current
     * call.
     */
    static AgentContext current() {
        return AgentCallContext.getAgentContext();
    }

    /**
     * Accepts an AgentContextAware object or a proxy handled by AgentObject; anything else makes
     * AgentObject throw IllegalArgumentException.
     */
    static AgentContext of(Object agentInstance) {
        return AgentObject.getAgentContext(agentInstance);
    }

    /**
     * Deprecated alias that only forwards to current().
     */
    @Deprecated
    static AgentContext ofCurrent() {
        return current();
    }

    @Deprecated
    static AgentContext ofAgent(Object agentInstance) {
        return of(agentInstance);
    }


    Class<?> getAgentClass();

    Object getAgentInstance();

    String getModel();

    ChatOptions getRuntimeModelOptions();

    ModelProvider getModelProvider();

    PromptProvider getPromptProvider();

    ToolProvider getToolProvider();

    Memory getMemory();

    ContextVarProvider getContextVariables();

    ToolService getToolService();

    List<ToolInterceptor> getToolInterceptors();

    List<ChatInterceptor> getChatInterceptors();

    List<ChatPipeline> getPipelines();

    ModerationModel getModerationModel();

    EventEmitter getEventEmitter();

    AgentContext getParent();

    AgentSession getSession();

    Interrupt getInterrupt();

    Reasoner getReasoner();

    /**
     * Null is accepted; the implementation just stores it.
     */
    void setReasoner(@Nullable Reasoner reasoner);

}
