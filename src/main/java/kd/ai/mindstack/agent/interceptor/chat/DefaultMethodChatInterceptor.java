/*
 * Terminal chat step that runs the intercepted method itself through MethodInvoker on the proxy
 * with the original arguments. It ignores the request data and wraps the result with the method's
 * declared return type.
 */
package kd.ai.mindstack.agent.interceptor.chat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.ai.mindstack.agent.engine.MethodInvoker;
import kd.ai.mindstack.agent.interceptor.Ordered;
import kd.ai.mindstack.agent.tool.action.InvokeData;
import kd.ai.mindstack.utils.ExceptionUtil;

public final class DefaultMethodChatInterceptor extends FinalChatInterceptor {

    private final Object proxy;
    private final Method method;
    private final Object[] args;

    public DefaultMethodChatInterceptor(Object proxy, Method method, Object[] args) {
        this.proxy = proxy;
        this.method = method;
        this.args = args;
    }

    @Override
    public int getOrder() {
        return Ordered.LOWEST;
    }

    @Override
    public InvokeData call(InvokeData request) {

        try {
            Object ret = MethodInvoker.invokeMethod(proxy, method, args);
            return InvokeData.fromResult(ret, method.getReturnType());
        } catch (Throwable e) {
            Throwable t = e;
            // An InvocationTargetException is unwrapped to its cause so callers see the method's
            // own exception, which ExceptionUtil then rethrows as unchecked.
            if (t instanceof InvocationTargetException) {
                t = t.getCause();
            }
            throw ExceptionUtil.wrapAsRuntimeException(t);
        }
    }

}
