/*
 * Fills the trace ids of a tool call entirely from tags, using sessionId as trace, requestId as
 * span and parentId as parent, each cast to Long.
 */
package kd.ai.mindstack.agent.observation.tracing;

import kd.ai.mindstack.observation.ObservationContext;
import kd.ai.mindstack.observation.tracing.AbstractTracingHandler;

public final class TracingToolCallInvokeHandler extends AbstractTracingHandler {

	@Override
	public void onStart(ObservationContext context) {
		context.setTraceId((Long) context.getTag("sessionId"));
		context.setSpanId((Long) context.getTag("requestId"));
		context.setParentId((Long) context.getTag("parentId"));
	}

}
