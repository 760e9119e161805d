/*
 * Contract for a chain that hands an InvokeData request onward and exposes its interceptors and
 * agent context.
 */
package kd.ai.mindstack.agent.interceptor;

import java.util.List;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.tool.action.InvokeData;

public interface InterceptorChain<T extends Interceptor> {

    InvokeData nextCall(InvokeData request);

    List<T> getInterceptors();

    AgentContext getContext();
}
