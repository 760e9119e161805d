/*
 * Chain type narrowed to ChatInterceptor, used by the chat interceptor classes.
 */
package kd.ai.mindstack.agent.interceptor.chat;

import kd.ai.mindstack.agent.interceptor.InterceptorChain;

public interface ChatInterceptorChain extends InterceptorChain<ChatInterceptor> {
}
