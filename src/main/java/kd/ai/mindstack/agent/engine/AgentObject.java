/*
 * Acts as the invocation handler behind agent proxies and ties each proxy to its AgentContextImpl.
 * createInstance builds the proxy from the context's agent class. The static helpers recognise
 * such proxies, either to fetch their context or to expose the agent's tools to another context.
 */
package kd.ai.mindstack.agent.engine;

import java.lang.reflect.Proxy;
import java.util.List;

import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.event.EventEmitterImpl;

final class AgentObject extends AgentCallHandler implements AgentContextAware {

    @SuppressWarnings("unchecked")
    static <T> T createInstance(AgentContextImpl context) {
        Class<T> cls = (Class<T>) context.getAgentClass();
        // An interface becomes the single proxied type; for a class, only the interfaces it
        // directly implements are proxied.
        return (T) Proxy.newProxyInstance(
                cls.getClassLoader(),
                cls.isInterface() ? new Class[]{cls} : cls.getInterfaces(),
                new AgentObject(context));
    }

    /**
     * Direct AgentContextAware objects are checked first; otherwise only a JDK proxy whose handler
     * is an AgentObject is accepted.
     */
    static AgentContext getAgentContext(Object agentOrToolInstance) {
        if (agentOrToolInstance instanceof AgentContextAware) {
            return ((AgentContextAware) agentOrToolInstance).__getContext();
        } else if (isAgent(agentOrToolInstance)) {
            return ((AgentObject) Proxy.getInvocationHandler(agentOrToolInstance)).__getContext();
        }
        throw new IllegalArgumentException("Invalid agent type: " + agentOrToolInstance.getClass().getName());
    }

    static ToolObject[] asTools(Object agentObject, boolean shareEventEmitter, AgentContextImpl masterContext) {
        if (isAgent(agentObject)) {
            return ((AgentObject) Proxy.getInvocationHandler(agentObject)).asTools(shareEventEmitter, masterContext);
        }
        throw new IllegalArgumentException("Invalid agent type: " + agentObject.getClass().getName());
    }

    private static boolean isAgent(Object agentObject) {
        if (Proxy.isProxyClass(agentObject.getClass())) {
            Object handler = Proxy.getInvocationHandler(agentObject);
            return handler instanceof AgentObject;
        }

        return false;
    }

    private AgentObject(AgentContextImpl context) {
        super(context);
    }

    private ToolObject[] asTools(boolean shareEventEmitter, AgentContextImpl masterContext) {
        List<ToolObject> tools = context.getToolService()
                .getToolParser()
                .getOrToolObjects(context.getAgentClass(), true);

        // When sharing, this agent's emitter is merged into the master context's emitter; both
        // must be EventEmitterImpl instances.
        if (shareEventEmitter) {
            ((EventEmitterImpl) masterContext.eventEmitter).merge(((EventEmitterImpl) context.eventEmitter));
        }

        return tools.toArray(new ToolObject[0]);
    }

    @Override
    public AgentContext __getContext() {
        return context;
    }

}
