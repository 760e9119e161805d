/*
 * Sets the trace ids of an agent-call observation from the current AgentCallContext: the session
 * id becomes the trace id, the call id the span id, and the enclosing call's id the parent id.
 */
package kd.ai.mindstack.agent.observation.tracing;

import kd.ai.mindstack.agent.engine.AgentCallContext;
import kd.ai.mindstack.observation.ObservationContext;
import kd.ai.mindstack.observation.tracing.AbstractTracingHandler;

public final class TracingAgentCallHandler extends AbstractTracingHandler {

	@Override
	public void onStart(ObservationContext context) {
		AgentCallContext agentCallContext = AgentCallContext.get();
		// With no current call context no ids are set, and a top-level call leaves the parent id
		// unset.
		if (agentCallContext != null) {
			context.setTraceId(agentCallContext.getContext().getSession().getSessionId());
			context.setSpanId(agentCallContext.getAgentCallId());
			AgentCallContext parent = agentCallContext.getParent();
			if (parent != null) {
				context.setParentId(parent.getAgentCallId());
			}
		}
	}

}
