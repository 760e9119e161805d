/*
 * Handles reflective calls on an agent proxy. Object methods run on the handler,
 * AgentContextAccess.getAgentContext returns the shared context, and non-abstract methods go to
 * MethodInvoker. Abstract methods become agent calls: a context with no parent is reset first, and
 * an AgentCallContext is opened with the call's name, endpoint and memory ID. Inside an
 * observation, the arguments are keyed by parameter name and sent through the configured chat
 * interceptors and a final action interceptor, whose result is converted to the return type. The
 * session's safe point is polled before and after the chain runs.
 */
package kd.ai.mindstack.agent.engine;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;

import javax.annotation.Nonnull;

import kd.ai.mindstack.agent.interceptor.chat.ChatInterceptor;
import kd.ai.mindstack.agent.interceptor.chat.ChatInterceptorChain;
import kd.ai.mindstack.agent.interceptor.chat.ChatModelChatInterceptor;
import kd.ai.mindstack.agent.interceptor.chat.DefaultChatInterceptorChain;
import kd.ai.mindstack.agent.interceptor.chat.DefaultMethodChatInterceptor;
import kd.ai.mindstack.agent.observation.AgentObservation;
import kd.ai.mindstack.agent.spec.ToolSpec;
import kd.ai.mindstack.agent.spec.annotation.MemoryId;
import kd.ai.mindstack.agent.tool.action.InvokeData;
import kd.ai.mindstack.utils.AgentUtil;
import kd.ai.mindstack.utils.EndpointUtil;

class AgentCallHandler implements InvocationHandler {
    protected final AgentContextImpl context;

    AgentCallHandler(AgentContextImpl context) {
        this.context = context;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Class<?> declaringClass = method.getDeclaringClass();
        if (declaringClass == Object.class) {
            // equals, hashCode and toString are answered by the handler object itself.
            return method.invoke(this, args);
        }
        if (declaringClass == AgentContextAccess.class) {
            if (method.getName().equals("getAgentContext")) {
                return context;
            }
            throw new UnsupportedOperationException("Unknown method on AgentAbility class : " + method.getName());
        }

        // Non-abstract methods bypass the agent path entirely: no call context, observation or
        // safe-point poll applies to them.
        if (!Modifier.isAbstract(method.getModifiers())) {
            return MethodInvoker.invokeMethod(proxy, method, args);
        }
        // reset runs at the start of each call only for a context with no parent.
        if (context.getParent() == null) {
            context.reset();
        }

        String endpoint = EndpointUtil.getEndpoint(method);
        ToolSpec spec = context.getToolService().getToolParser().getOrParseToolSpec(method);
        String agentName = spec.getName();

        // try-with-resources pops the thread-local call context even when the chain throws.
        try (AgentCallContext acc = AgentCallContext.setup(agentName, endpoint, findMemoryId(method, args), context)) {
            return AgentObservation.agentCall(agentName, endpoint).observe(ctx -> {
                // Checkpoint before any interceptor runs; the matching poll follows after the
                // result is converted.
                context.getSession().getSafePoint().poll();
                ChatInterceptor chatActionInterceptor = createActionInterceptor(proxy, method, args);
                ChatInterceptorChain chain = new DefaultChatInterceptorChain(context.getChatInterceptors(), chatActionInterceptor, context);
                String[] names = context.getToolService().getToolParser().getParameterNames(method);
                // Arguments are keyed by parsed parameter names, and the declared return type
                // travels with them so toReturn can convert the final result.
                Object ret = chain.nextCall(InvokeData.fromArguments(names, args, method.getReturnType())).toReturn(context);
                context.getSession().getSafePoint().poll();
                return ret;
            });
        }
    }

    private Long findMemoryId(Method method, Object[] args) {
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i].isAnnotationPresent(MemoryId.class)) {
                Object memoryId = args[i];
                if (memoryId == null) {
                    throw new IllegalArgumentException("MemoryId parameter cannot be null in method: "
                            + method.getName());
                }
                return (Long) memoryId;
            }
        }
        return null;
    }

    @Nonnull
    private ChatInterceptor createActionInterceptor(Object proxy, Method method, Object[] args) {
        ChatInterceptor actionChatInterceptor;
        // Abstract methods are answered through the chat model; a concrete method is instead
        // invoked directly, after its arguments are rendered against the context.
        if (!Modifier.isAbstract(method.getModifiers())) {
            AgentUtil.renderArgs(args, context);
            actionChatInterceptor = new DefaultMethodChatInterceptor(proxy, method, args);
        } else {
            actionChatInterceptor = new ChatModelChatInterceptor(method, args, context);
        }
        return actionChatInterceptor;
    }
}
