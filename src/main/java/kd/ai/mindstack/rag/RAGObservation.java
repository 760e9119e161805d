/*
 * Creates the observation that wraps each RAG generate call. Each call builds a new registry with
 * tracing, logging-metric and metric-collecting handlers, then names the observation and its span.
 */
package kd.ai.mindstack.rag;

import kd.ai.mindstack.agent.observation.tracing.TracingAgentCallHandler;
import kd.ai.mindstack.observation.Observation;
import kd.ai.mindstack.observation.ObservationRegistry;
import kd.ai.mindstack.observation.metric.CollectMetricHandler;
import kd.ai.mindstack.observation.metric.LoggingMetricHandler;

/**
 * RAG observation for tracing and metrics.
 *
 */
public final class RAGObservation {

    private RAGObservation() {
        // No instances
    }

    public static Observation generate() {
        // The registry is new on every call, so only the LoggingMetricHandler singleton is shared
        // between generate calls.
        ObservationRegistry registry = new ObservationRegistry()
                .registerHandler(new TracingAgentCallHandler())
                .registerHandler(LoggingMetricHandler.INSTANCE)
                .registerHandler(new CollectMetricHandler());
        return registry.createObservation("mindstack.rag_generate")
                .spanName("generate");
    }
}
