/*
 * Adapts a reflected Method into an Action. invoke maps InvokeData entries onto the method's
 * parameters, using names from the context's ToolParser. It then picks a path by the method's
 * shape: methods on concrete classes are called reflectively, interface default methods go through
 * DefaultMethodChatInterceptor, and abstract interface methods go through
 * ChatModelChatInterceptor. Both interceptors receive a chain with no further steps.
 */
package kd.ai.mindstack.agent.tool.action;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.interceptor.chat.ChatInterceptor;
import kd.ai.mindstack.agent.interceptor.chat.ChatInterceptorChain;
import kd.ai.mindstack.agent.interceptor.chat.ChatModelChatInterceptor;
import kd.ai.mindstack.agent.interceptor.chat.DefaultMethodChatInterceptor;
import kd.ai.mindstack.agent.output.convert.ObjectConverter;
import kd.ai.mindstack.utils.ExceptionUtil;

public final class MethodAction implements Action {

    private final Method method;
    public MethodAction(Method m) {
        this.method = m;
    }
    public Class<?> getReturnType() {
        return method.getReturnType();
    }
    @Override
    public String getName() {
        return method.getName();
    }

    @Override
    public InvokeData invoke(Object target, InvokeData data, AgentContext context) {
        Class<?>[] parameterTypes = method.getParameterTypes();
        // getParameterNames returns one name per parameter in declaration order, so names[i] pairs
        // with parameterTypes[i].
        String[] names = context.getToolService().getToolParser().getParameterNames(method);
        // args stays null for a method with no parameters, which Method.invoke treats as no
        // arguments.
        Object[] args = null;
        if (names.length > 0) {
            int i = 0;
            args = new Object[names.length];
            for (String name : names) {
                // Looks each value up by name. Names absent from the data pass null to
                // ObjectConverter.
                args[i] = ObjectConverter.convert(data.getAll().get(name), parameterTypes[i]);
                ++i;
            }
        }

        if (!method.getDeclaringClass().isInterface()) {
            try {
                // Exceptions from reflection, including InvocationTargetException, are rethrown
                // after wrapping by ExceptionUtil.
                return InvokeData.fromResult(method.invoke(target, args), method.getReturnType());
            } catch (Exception e) {
                throw ExceptionUtil.wrapAsRuntimeException(e);
            }
        }
        // A non-abstract method on an interface is a default method, so its own body is run
        // through the interceptor.
        if (!Modifier.isAbstract(method.getModifiers())) {
            return new DefaultMethodChatInterceptor(target, method, args).call(data, createEmptyChain(context));
        }
        return new ChatModelChatInterceptor(method, args, context).call(data,
                createEmptyChain(context));
    }

    /**
     * These interceptors are the last step. If one calls nextCall, the chain throws
     * IllegalStateException.
     */
    private static ChatInterceptorChain createEmptyChain(AgentContext context) {
        return new ChatInterceptorChain() {
            @Override
            public InvokeData nextCall(InvokeData data) {
                throw new IllegalStateException("Empty interceptor chain cannot to execute");
            }

            @Override
            public List<ChatInterceptor> getInterceptors() {
                return Collections.emptyList();
            }

            @Override
            public AgentContext getContext() {
                return context;
            }
        };
    }
}
