/*
 * Narrows the generic interceptor chain to tool interceptors and adds no members of its own.
 */
package kd.ai.mindstack.agent.interceptor.tool;

import kd.ai.mindstack.agent.interceptor.InterceptorChain;

public interface ToolInterceptorChain extends InterceptorChain<ToolInterceptor> {

}
