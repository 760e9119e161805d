/*
 * Chat-stage interceptor: gets the request and the chain, and may call nextCall to continue.
 */
package kd.ai.mindstack.agent.interceptor.chat;

import kd.ai.mindstack.agent.interceptor.Interceptor;
import kd.ai.mindstack.agent.tool.action.InvokeData;

public interface ChatInterceptor extends Interceptor {

    public InvokeData call(InvokeData request, ChatInterceptorChain chain);

}
