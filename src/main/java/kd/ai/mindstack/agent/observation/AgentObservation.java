/*
 * Builds Observation objects for three kinds of agent activity: a whole agent call, one chat model
 * request and one tool call invocation. Each factory makes a fresh ObservationRegistry and
 * registers three handlers on it: the tracing handler for that kind, the shared
 * LoggingMetricHandler instance and a new CollectMetricHandler. It then creates an observation
 * under a fixed name with the caller's span name and tags.
 */
package kd.ai.mindstack.agent.observation;

import java.util.Map;

import kd.ai.mindstack.agent.observation.tracing.TracingAgentCallHandler;
import kd.ai.mindstack.agent.observation.tracing.TracingChatModelRequestHandler;
import kd.ai.mindstack.agent.observation.tracing.TracingToolCallInvokeHandler;
import kd.ai.mindstack.observation.Observation;
import kd.ai.mindstack.observation.ObservationRegistry;
import kd.ai.mindstack.observation.metric.CollectMetricHandler;
import kd.ai.mindstack.observation.metric.LoggingMetricHandler;

/**
 * 可观察：Observation <br/>
 * 设置参数的处理器构造方法，用于配置 ObservationHandler
 */
public final class AgentObservation {

	private AgentObservation() {

	}

	/**
	 * Only the endpoint is tagged here, because the agent-call tracing handler takes its trace and
	 * span ids from the current AgentCallContext rather than from tags.
	 */
	public static Observation agentCall(String spanName, String endpoint) {
		return new ObservationRegistry() //
				.registerHandler(new TracingAgentCallHandler()) //
				.registerHandler(LoggingMetricHandler.INSTANCE) //
				.registerHandler(new CollectMetricHandler()) //
				.createObservation("mindstack.agent_call").spanName(spanName) //
				.tag("endpoint", endpoint);
	}

	/**
	 * The map becomes the observation's tags, and the chat and tool tracing handlers read
	 * sessionId, parentId and, for tools, requestId from those tags as Long values.
	 */
	public static Observation chatModelRequest(String spanName, Map<String, Object> reqResCtxAttrs) {
		return new ObservationRegistry() //
				.registerHandler(new TracingChatModelRequestHandler()) //
				.registerHandler(LoggingMetricHandler.INSTANCE) //
				.registerHandler(new CollectMetricHandler()) //
				.createObservation("mindstack.chat_model_request").spanName(spanName) //
				.tags(reqResCtxAttrs);
	}

	public static Observation toolCallInvoke(String spanName, Map<String, Object> reqResCtxAttrs) {
		return new ObservationRegistry() //
				.registerHandler(new TracingToolCallInvokeHandler()) //
				.registerHandler(LoggingMetricHandler.INSTANCE) //
				.registerHandler(new CollectMetricHandler()) //
				.createObservation("mindstack.tool_call_invoke").spanName(spanName) //
				.tags(reqResCtxAttrs);
	}
}
