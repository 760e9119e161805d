/*
 * Chat and tool interceptors run by getOrder and may change or answer a call; pipelines rewrite the
 * request body sent to the model and see the reply's chunks and lines.
 */
package kd.ai.mindstack.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.StandIn;
import kd.ai.mindstack.agent.AgentTest.Calculator;
import kd.ai.mindstack.agent.interceptor.chat.ChatInterceptor;
import kd.ai.mindstack.agent.interceptor.chat.ChatInterceptorChain;
import kd.ai.mindstack.agent.interceptor.chat.LoggingChatInterceptor;
import kd.ai.mindstack.agent.interceptor.tool.ToolInterceptor;
import kd.ai.mindstack.agent.interceptor.tool.ToolInterceptorChain;
import kd.ai.mindstack.agent.pipeline.ChatPipeline;
import kd.ai.mindstack.agent.pipeline.ChatPipelineRequestContext;
import kd.ai.mindstack.agent.pipeline.ChatPipelineResponseContext;
import kd.ai.mindstack.agent.tool.action.InvokeData;
import kd.ai.mindstack.exception.ModerationException;
import kd.ai.mindstack.model.chat.ChatOptions;
import kd.ai.mindstack.model.chat.response.ChatResponse;
import kd.ai.mindstack.model.moderation.Moderation;
import kd.ai.mindstack.model.moderation.ModerationModel;

class InterceptorPipelineTest {

    /**
     * ChatInterceptor can be a lambda (see the cast below), but a lambda only supplies call, so
     * this wrapper adds a getOrder that returns the given order.
     */
    private static ChatInterceptor chat(int order, ChatInterceptor body) {
        return new ChatInterceptor() {
            public int getOrder() { return order; }
            public InvokeData call(InvokeData request, ChatInterceptorChain chain) {
                return body.call(request, chain);
            }
        };
    }

    /**
     * Same wrapping for tool interceptors, whose call also receives the tool name.
     */
    private static ToolInterceptor tool(int order, ToolInterceptor body) {
        return new ToolInterceptor() {
            public int getOrder() { return order; }
            public InvokeData call(String name, InvokeData request, ToolInterceptorChain chain) {
                return body.call(name, request, chain);
            }
        };
    }

    @Test
    void interceptorsRunByOrderAndMayChangeOrAnswerTheCall() {
        // Each interceptor appends "order:value" on entry, so the list shows both the run order
        // and the data each one saw.
        List<String> seen = new ArrayList<>();
        // The interceptors are given as 2, logging, 1 for chat and 20, 10 for tools. The expected
        // list at the end shows 1 before 2 and 10 before 20, so a lower order runs first whatever
        // the registration order.
        Calculator agent = MindStack.agentBuilder(Calculator.class).model(StandIn.model())
                .interceptors(chat(2, (request, chain) -> {
                    seen.add("2:" + request.get("text"));
                    return chain.nextCall(request);
                }), LoggingChatInterceptor.INSTANCE, chat(1, (request, chain) -> {
                    seen.add("1:" + request.get("text"));
                    // Order 1 rewrites the user text before the model sees it; the echoed "add
                    // {...}" makes the model call the add tool with a=1, b=3.
                    request.put("text", "add {\"a\": 1, \"b\": 3}");
                    return chain.nextCall(request);
                }), tool(20, (name, request, chain) -> {
                    seen.add("20:" + request.get("a"));
                    // Order 20 returns a result without calling chain.nextCall, so add never runs.
                    // This string becomes the tool result, and the chat returns it JSON-quoted.
                    return InvokeData.fromResult("a is " + request.get("a"), String.class);
                }), tool(10, (name, request, chain) -> {
                    // The tool name and the argument are concatenated, giving "10:add1"; then a is
                    // set to 10, which order 20 sees as "20:10".
                    seen.add("10:" + name + request.get("a"));
                    request.put("a", 10);
                    return chain.nextCall(request);
                }))
                .build();
        assertEquals("\"a is 10\"", agent.chat("original"));
        assertEquals(List.of("1:original", "2:add {\"a\": 1, \"b\": 3}", "10:add1", "20:10"), seen);

        // The request count is taken before the call so that the later check can prove nothing new
        // was sent to the model.
        int sent = StandIn.SERVER.requests().size();
        // An interceptor that answers directly without nextCall ends the call locally with
        // "cached".
        Calculator answering = MindStack.agentBuilder(Calculator.class).model(StandIn.model())
                .interceptors((ChatInterceptor) (request, chain) -> InvokeData.fromResult("cached", String.class))
                .build();
        assertEquals("cached", answering.chat("anything"));
        assertEquals(sent, StandIn.SERVER.requests().size(), "no request reached the model");
    }

    @Test
    void aFlaggedInputDoesNotBlockLaterCalls() {
        // This moderation model flags any text that contains "forbidden".
        ModerationModel moderation = new ModerationModel() {
            public ChatResponse<Moderation> moderate(String text) {
                return new ChatResponse<>(new Moderation(text.contains("forbidden"), text));
            }

            public String getModel() { return "words"; }
        };
        Calculator agent = MindStack.agentBuilder(Calculator.class).model(StandIn.model()).moderation(moderation).build();
        // The flagged input throws ModerationException. The next clean call must still reach the
        // model and echo "fine", so a flag does not stick to the agent.
        assertThrows(ModerationException.class, () -> agent.chat("forbidden words"));
        assertEquals("fine", agent.chat("fine"));
    }

    @Test
    void pipelinesChangeTheRequestBodyAndSeeTheReply() {
        List<String> chunks = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        // onRequest adds a "user" field to the outgoing body. The chunk and line hooks record what
        // they see, and the line hook upper-cases each line, which is what the caller finally
        // gets.
        ChatPipeline pipeline = new ChatPipeline() {
            public Map<String, Object> onRequest(Map<String, Object> body, ChatPipelineRequestContext context) {
                body.put("user", "pipeline");
                return body;
            }

            public String onResponseChunk(String chunk, ChatPipelineResponseContext context) {
                chunks.add(chunk);
                return chunk;
            }

            public String onResponseLine(String line, ChatPipelineResponseContext context) {
                lines.add(line);
                return line.toUpperCase();
            }
        };
        Calculator streamed = MindStack.agentBuilder(Calculator.class).model(StandIn.model())
                .pipelines(pipeline).build();
        // Streamed: the echoed "one\ntwo" comes back as the lines "one\n" and "two", which are
        // upper-cased to "ONE\nTWO".
        assertEquals("ONE\nTWO", streamed.chat("one\ntwo"));
        List<JSONObject> requests = StandIn.SERVER.requests();
        // The last recorded request body carries the field added by onRequest.
        assertEquals("pipeline", requests.get(requests.size() - 1).getString("user"));
        // Chunks are raw stream payloads: the first holds the JSON for the "one\n" content, and
        // the last is the "[DONE]" terminator.
        assertTrue(chunks.get(0).contains("\"content\":\"one\\n\""), chunks.get(0));
        assertEquals("[DONE]", chunks.get(chunks.size() - 1));
        assertEquals(List.of("one\n", "two"), lines);

        chunks.clear();
        lines.clear();
        // With stream(false), the whole reply arrives as a single chunk, and the lines are split
        // without trailing newlines ("one", "two").
        Calculator whole = MindStack.agentBuilder(Calculator.class).model(StandIn.model()).pipelines(pipeline)
                .modelOptions(ChatOptions.builder().stream(false).build()).build();
        assertEquals("ONE\nTWO", whole.chat("one\ntwo"));
        assertEquals(1, chunks.size());
        assertTrue(chunks.get(0).contains("\"content\":\"one\\ntwo\""), chunks.get(0));
        assertEquals(List.of("one", "two"), lines);
    }
}
