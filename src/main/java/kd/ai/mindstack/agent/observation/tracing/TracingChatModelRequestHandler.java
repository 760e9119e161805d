/*
 * Fills the trace ids of a chat model request: the trace and parent ids come from the sessionId
 * and parentId tags, and each start draws a fresh span id from DefaultConfiguration.
 */
package kd.ai.mindstack.agent.observation.tracing;

import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.observation.ObservationContext;
import kd.ai.mindstack.observation.tracing.AbstractTracingHandler;

public final class TracingChatModelRequestHandler extends AbstractTracingHandler {

	@Override
	public void onStart(ObservationContext context) {
		context.setTraceId((Long) context.getTag("sessionId"));
		context.setSpanId(DefaultConfiguration.get().genLongId());
		context.setParentId((Long) context.getTag("parentId"));
	}

}
