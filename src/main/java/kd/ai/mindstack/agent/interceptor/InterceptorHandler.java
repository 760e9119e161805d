/*
 * Single-method contract that maps one InvokeData request to a response.
 */
package kd.ai.mindstack.agent.interceptor;

import kd.ai.mindstack.agent.tool.action.InvokeData;

public interface InterceptorHandler {
    InvokeData handle(InvokeData request);
}
