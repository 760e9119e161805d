/*
 * One step in a tool call's pipeline: an implementation returns an InvokeData itself or passes the
 * request on through chain.nextCall.
 */
package kd.ai.mindstack.agent.interceptor.tool;

import kd.ai.mindstack.agent.interceptor.Interceptor;
import kd.ai.mindstack.agent.tool.action.InvokeData;

public interface ToolInterceptor extends Interceptor {

    InvokeData call(String toolName, InvokeData request, ToolInterceptorChain chain);
}
