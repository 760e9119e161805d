/*
 * Runs chat interceptors one at a time by popping them from a deque, with the terminal interceptor
 * always appended last. Each nextCall consumes one entry, so a chain instance serves a single
 * pass: an interceptor that calls nextCall twice skips the next one, and a call on an empty deque
 * throws IllegalStateException.
 */
package kd.ai.mindstack.agent.interceptor.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.tool.action.InvokeData;

public final class DefaultChatInterceptorChain implements ChatInterceptorChain {

    private final Deque<ChatInterceptor> orderedInterceptors;
    private final List<ChatInterceptor> originalInterceptors;
    private final AgentContext context;
    
    public DefaultChatInterceptorChain(List<ChatInterceptor> interceptors, ChatInterceptor chatActionInterceptor, AgentContext context) {
        // The given list order is kept as-is; no sorting by getOrder happens here.
        orderedInterceptors = new ConcurrentLinkedDeque<>(interceptors);
        orderedInterceptors.add(chatActionInterceptor);
        // The snapshot is taken before any pop, so getInterceptors still lists every interceptor
        // mid-run.
        originalInterceptors = Collections.unmodifiableList(new ArrayList<>(orderedInterceptors));
        this.context = context;
    }

    @Override
    public InvokeData nextCall(InvokeData request) {
        // The session safe point is polled before each interceptor runs, including the terminal
        // one.
        context.getSession().getSafePoint().poll();
        if (orderedInterceptors.isEmpty()) {
            throw new IllegalStateException("No interceptors available to execute");
        }
        ChatInterceptor interceptor = orderedInterceptors.pop();
        return interceptor.call(request, this);
    }

    @Override
    public List<ChatInterceptor> getInterceptors() {
        return originalInterceptors;
    }

    @Override
    public AgentContext getContext() {
        return context;
    }

}
