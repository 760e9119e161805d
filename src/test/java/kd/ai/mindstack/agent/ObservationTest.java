/*
 * Observation: handlers given to an agent see its call, chat requests and tool calls start and
 * stop; a registry used alone reports success and error to its handlers.
 */
package kd.ai.mindstack.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.StandIn;
import kd.ai.mindstack.agent.AgentTest.Calculator;
import kd.ai.mindstack.agent.spec.annotation.Agent;
import kd.ai.mindstack.agent.spec.annotation.Message;
import kd.ai.mindstack.agent.spec.annotation.Tool;
import kd.ai.mindstack.observation.ObservationContext;
import kd.ai.mindstack.observation.ObservationHandler;
import kd.ai.mindstack.observation.ObservationRegistry;
import kd.ai.mindstack.observation.collector.AsyncMetricCollector;
import kd.ai.mindstack.observation.collector.MetricCollector;

class ObservationTest {

    /** Notes each start and stop as "start|stop name spanName". */
    private static ObservationHandler recorder(List<String> seen, List<ObservationContext> stopped) {
        // seen records starts and stops in order; stopped keeps only stopped contexts, in stop
        // order, so the tests can index them.
        return new ObservationHandler() {
            public void onStart(ObservationContext context) {
                seen.add("start " + context.getName() + " " + context.getSpanName());
            }

            public void onStop(ObservationContext context) {
                seen.add("stop " + context.getName() + " " + context.getSpanName());
                stopped.add(context);
            }
        };
    }

    @Test
    void agentHandlersSeeTheCallTheChatRequestAndTheToolCall() {
        List<String> seen = new ArrayList<>();
        List<ObservationContext> stopped = new ArrayList<>();
        ObservationHandler handler = recorder(seen, stopped);
        // observation maps each context to a handler; here every context gets the same recorder.
        Calculator agent = MindStack.agentBuilder(Calculator.class).model(StandIn.model())
                .observation(context -> handler).build();
        // The echoed "add {...}" prompt makes the model call the add tool with a=2, b=3, and its
        // result 5 is returned.
        assertEquals("5", agent.chat("add {\"a\": 2, \"b\": 3}"));
        String endpoint = Calculator.class.getName() + "#chat";
        // Nesting: agent_call wraps the model request for the endpoint, and the tool call and the
        // follow-up [ToolCall] request both start and stop inside it.
        assertEquals(List.of("start mindstack.agent_call chat", "start mindstack.chat_model_request " + endpoint,
                "start mindstack.tool_call_invoke add", "stop mindstack.tool_call_invoke add",
                "start mindstack.chat_model_request [ToolCall] add", "stop mindstack.chat_model_request [ToolCall] add",
                "stop mindstack.chat_model_request " + endpoint, "stop mindstack.agent_call chat"), seen);
        // Stop order gives index 0 for the tool call, 1 for the [ToolCall] request, 2 for the
        // endpoint request and 3 for the agent call, which carries the endpoint tag.
        ObservationContext call = stopped.get(3);
        assertEquals(endpoint, call.getTag("endpoint"));
        assertEquals("stand-in", stopped.get(2).getTag("model"));
        // The tool call's parent span is the agent call's span, and both share one trace id.
        assertEquals(call.getSpanId(), stopped.get(0).getParentId(), "the tool call is a child of the agent call");
        assertEquals(call.getTraceId(), stopped.get(0).getTraceId());
    }

    @Test
    void registryReportsSuccessAndErrorToItsHandlers() {
        List<String> seen = new ArrayList<>();
        List<ObservationContext> stopped = new ArrayList<>();
        ObservationRegistry registry = new ObservationRegistry().registerHandler(recorder(seen, stopped));

        // observe with a function of the context returns that function's value, 42. A tag set
        // before observe is visible to onStop.
        assertEquals(Integer.valueOf(42), registry.createObservation("job").spanName("ok").tag("k", "v").observe(context -> 42));
        RuntimeException boom = new IllegalStateException("boom");
        // The thrown exception comes back out as the same instance. The observation is still
        // stopped, with the exception message stored as the error tag.
        assertSame(boom, assertThrows(IllegalStateException.class,
                () -> registry.createObservation("job").spanName("fails").observe(() -> { throw boom; })));

        assertEquals(List.of("start job ok", "stop job ok", "start job fails", "stop job fails"), seen);
        assertEquals("v", stopped.get(0).getTag("k"));
        assertNull(stopped.get(0).getTag("error"));
        assertEquals("boom", stopped.get(1).getTag("error"));
        assertTrue(stopped.get(1).getDuration() >= 0);
    }

    /**
     * No handlers are registered on this registry; only the tool body below uses it.
     */
    static final ObservationRegistry SHARED = new ObservationRegistry();

    public interface Meter {
        @Agent(user = @Message("{{text}}"))
        String chat(String text);

        @Tool(description = "Measures two steps")
        default String steps() {
            // Two observations are made on a registry the agent was not built with, from inside
            // the agent's tool call.
            SHARED.createObservation("step").observe(() -> { });
            SHARED.createObservation("step").observe(() -> { });
            return "done";
        }
    }

    @Test
    void agentHandlersSeeOnlyTheObservationTheyWereMadeFor() {
        List<String> seen = new ArrayList<>();
        Meter agent = MindStack.agentBuilder(Meter.class).model(StandIn.model())
                .observation(context -> recorder(seen, new ArrayList<>())).build();
        // The echoed "steps {}" makes the model call the steps tool with no arguments.
        agent.chat("steps {}");
        SHARED.createObservation("after").observe(() -> { });
        // Dropping the agent's own mindstack.* spans leaves only the SHARED ones. The expected
        // list shows the two steps with no span name set, while "after", made outside the agent
        // call, never reaches the agent's handler.
        seen.removeIf(s -> s.contains("mindstack."));
        assertEquals(List.of("start step null", "stop step null", "start step null", "stop step null"), seen);
    }

    @Test
    void asyncCollectorKeepsDeliveringAfterTheDelegateThrows() throws InterruptedException {
        BlockingQueue<Map<String, Object>> got = new LinkedBlockingQueue<>();
        // The delegate throws for any map with a "bad" key and queues every other map.
        AsyncMetricCollector collector = new AsyncMetricCollector(new MetricCollector() {
            public void collect(Map<String, Object> metricTags) {
                if (metricTags.containsKey("bad"))
                    throw new IllegalStateException("bad");
                got.add(metricTags);
            }

            public void shutdown() {
            }
        });
        collector.collect(Map.of("bad", 1));
        collector.collect(Map.of("good", 2));
        // poll waits up to five seconds because delivery may happen after collect returns. The
        // good map must still arrive after the delegate threw on the bad one.
        assertEquals(Map.of("good", 2), got.poll(5, TimeUnit.SECONDS));
        collector.shutdown();
    }
}
