/*
 * Base for terminal chat steps: the chain-aware call is final and ignores the chain, so subclasses
 * always end it.
 */
package kd.ai.mindstack.agent.interceptor.chat;

import kd.ai.mindstack.agent.tool.action.InvokeData;

/**
 * chat action interceptor
 */
abstract class FinalChatInterceptor implements ChatInterceptor {

    @Override
    public final InvokeData call(InvokeData request, ChatInterceptorChain chain) {
        return call(request);
    }
    
    public abstract InvokeData call(InvokeData request);
}
