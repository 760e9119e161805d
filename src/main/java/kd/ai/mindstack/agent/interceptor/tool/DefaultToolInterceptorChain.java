/*
 * Runs one tool invocation through a sequence of interceptors, each step taking the next
 * interceptor from a shared deque. Construction copies the supplied interceptors and appends the
 * tool-action interceptor, so that one is always reached last. Each nextCall first polls the
 * session's safe point, then pops the head interceptor and hands it the request and this chain; an
 * interceptor continues the pipeline by calling nextCall again. Because popping consumes the
 * deque, one chain instance serves a single pass.
 */
package kd.ai.mindstack.agent.interceptor.tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.tool.action.InvokeData;

public final class DefaultToolInterceptorChain implements ToolInterceptorChain {

    private final String toolName;
    private final Deque<ToolInterceptor> orderedInterceptors;
    private final List<ToolInterceptor> originalInterceptors;
    private final AgentContext context;

    public DefaultToolInterceptorChain(String toolName,
                                       List<ToolInterceptor> interceptors,
                                       ToolInterceptor toolActionInterceptor,
                                       AgentContext context) {
        this.toolName = toolName;
        // ConcurrentLinkedDeque rejects null elements, so a null list entry or a null
        // toolActionInterceptor throws NullPointerException here.
        this.orderedInterceptors = new ConcurrentLinkedDeque<>(interceptors);
        this.orderedInterceptors.add(toolActionInterceptor);
        // The snapshot is taken before any pop, so getInterceptors still reports the full list
        // after the deque has drained.
        this.originalInterceptors = Collections.unmodifiableList(new ArrayList<>(this.orderedInterceptors));
        this.context = context;
    }

    @Override
    public InvokeData nextCall(InvokeData request) {
        context.getSession().getSafePoint().poll();

        if (orderedInterceptors.isEmpty()) {
            throw new IllegalStateException("No interceptors available to execute");
        }

        // The pop removes the interceptor for good; calling nextCall more times than there are
        // interceptors reaches the exception above.
        ToolInterceptor interceptor = orderedInterceptors.pop();

        return interceptor.call(toolName, request, this);
    }

    @Override
    public List<ToolInterceptor> getInterceptors() {
        return originalInterceptors;
    }

    @Override
    public AgentContext getContext() {
        return context;
    }
}
