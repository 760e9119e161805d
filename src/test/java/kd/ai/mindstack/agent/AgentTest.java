package kd.ai.mindstack.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.StandIn;
import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.interceptor.tool.ToolInterceptor;
import kd.ai.mindstack.agent.memory.selector.MessageSelectors;
import kd.ai.mindstack.agent.memory.store.InMemoryMemoryStore;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.agent.spec.annotation.Agent;
import kd.ai.mindstack.agent.spec.annotation.MemoryId;
import kd.ai.mindstack.agent.spec.annotation.Message;
import kd.ai.mindstack.agent.spec.annotation.Tool;
import kd.ai.mindstack.agent.tool.service.ToolParser;
import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.config.DefaultConfigurationThreadLocalSetter;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.UserMessage;
import kd.ai.mindstack.exception.SequentialToolCallLimitExceededException;
import kd.ai.mindstack.model.chat.ChatOptions;
import kd.ai.mindstack.provider.memory.MemoryProvider;

public class AgentTest {

    /**
     * Target for enum parsing: the reply text "SAD" must map to SAD.
     */
    public enum Mood { HAPPY, SAD }

    /**
     * Bean bound from a JSON reply through its setters; its JSON schema is expected in the format
     * instructions.
     */
    public static class Person {
        private String name;
        private int age;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
    }

    /**
     * Every method after ask sends the same {{text}} template, so only the return type decides how
     * the reply is parsed.
     */
    public interface Typed {
        @Agent(system = @Message("You answer as a {{role}}."), user = @Message("Question: {{question}}"))
        String ask(String role, String question);

        @Agent(user = @Message("{{text}}")) AIMessage message(String text);
        @Agent(user = @Message("{{text}}")) int integer(String text);
        @Agent(user = @Message("{{text}}")) long longValue(String text);
        @Agent(user = @Message("{{text}}")) double decimal(String text);
        @Agent(user = @Message("{{text}}")) boolean yesNo(String text);
        @Agent(user = @Message("{{text}}")) Mood mood(String text);
        @Agent(user = @Message("{{text}}")) Date date(String text);
        @Agent(user = @Message("{{text}}")) List list(String text);
        @Agent(user = @Message("{{text}}")) Map map(String text);
        @Agent(user = @Message("{{text}}")) Person person(String text);
    }

    /**
     * Wraps a value in a bare ``` fence, so each typed parse must strip the fence first.
     */
    private static String fenced(String value) {
        return "```\n" + value + "\n```";
    }

    /**
     * The server is shared by all tests, so only the last recorded request is taken as the one the
     * call just made. With no request recorded, get(-1) throws.
     */
    private static JSONObject lastRequest() {
        List<JSONObject> requests = StandIn.SERVER.requests();
        return requests.get(requests.size() - 1);
    }

    @Test
    void annotatedAgentFillsTemplatesAndParsesEachReturnType() {
        Typed agent = MindStack.agentBuilder(Typed.class).model(StandIn.model()).build();

        // The echoed reply is the rendered user template, and the system template with role filled
        // in is the first message.
        assertEquals("Question: why", agent.ask("poet", "why"));
        JSONArray messages = lastRequest().getJSONArray("messages");
        assertEquals("system", messages.getJSONObject(0).getString("role"));
        assertEquals("You answer as a poet.", messages.getJSONObject(0).getString("content"));

        assertEquals("hi", agent.message("hi").getText());
        assertEquals(42, agent.integer(fenced("42")));
        assertEquals(9000000000L, agent.longValue(fenced("9000000000")));
        assertEquals(2.5, agent.decimal(fenced("2.5")));
        assertTrue(agent.yesNo(fenced("true")));
        assertEquals(Mood.SAD, agent.mood(fenced("SAD")));
        // 86,400,000 ms per day times 365 is 31,536,000,000 ms, and the reply's epoch-millis
        // number must become that Date.
        assertEquals(new Date(86_400_000L * 365), agent.date(fenced(String.valueOf(86_400_000L * 365))));
        assertEquals(List.of(1, 2, 3), agent.list(fenced("[1, 2, 3]")));
        // A four-backtick fence around a ```json fence still yields the inner object.
        assertEquals(Map.of("a", 1), agent.map("````\n```json\n{\"a\": 1}\n```\n````"));
        assertEquals(Map.of("b", 2), agent.map(fenced("{\"b\": 2}")), "a plain JSON object reply, as the instructions ask");
        Person person = agent.person(fenced("{\"name\": \"Ann\", \"age\": 7}"));
        assertEquals("Ann", person.getName());
        assertEquals(7, person.getAge());
        JSONArray sent = lastRequest().getJSONArray("messages");
        // The last message sent is the user message, whose format instructions hold the schema in
        // a json fence.
        assertTrue(sent.getJSONObject(sent.size() - 1).getString("content").contains("```json\n{\"type\":\"object\""),
                "the POJO's schema is in the format instructions");
    }

    public interface Calculator {
        @Agent(user = @Message("{{text}}"))
        String chat(String text);

        /**
         * A default method on the agent interface itself serves as a tool.
         */
        @Tool(description = "Adds two numbers")
        default int add(int a, int b) {
            return a + b;
        }
    }

    public static class Clock {
        @Tool(description = "Tells the year")
        public String year() {
            return "year 2026";
        }
    }

    /**
     * This method is both a tool and an agent, so it can be passed to agentAsTools for another
     * agent.
     */
    public interface Helper {
        @Tool(description = "Greets someone")
        @Agent(user = @Message("Hello {{name}}"))
        String greet(String name);
    }

    @Test
    void toolsAreCalledAndTheirResultsReachTheReply() {
        List<String> seen = new ArrayList<>();
        Calculator agent = MindStack.agentBuilder(Calculator.class).model(StandIn.model())
                .tools(new Clock(), t -> true)
                .interceptors((ToolInterceptor) (name, request, chain) -> {
                    seen.add(name + request.get("a"));
                    return chain.nextCall(request);
                })
                .build();

        // The JSON after "add" gives a=2 and b=3, hence "5". The interceptor saw exactly one call,
        // recorded as add2.
        assertEquals("5", agent.chat("please add {\"a\": 2, \"b\": 3}"));
        assertEquals(List.of("add2"), seen);
        // A String tool result comes back JSON-quoted, unlike the int result above.
        assertEquals("\"year 2026\"", agent.chat("which year is it? call year"));

        Helper helper = MindStack.agentBuilder(Helper.class).model(StandIn.model()).build();
        Calculator master = MindStack.agentBuilder(Calculator.class).model(StandIn.model())
                .agentAsTools(helper, t -> true, false).build();
        // Helper renders Hello {{name}} with Bob, and its echoed reply returns through the master
        // as a quoted string.
        assertEquals("\"Hello Bob\"", master.chat("greet {\"name\": \"Bob\"}"));
    }

    @Test
    void toolCallLimitFromTheBuilderHolds() {
        // With a limit of zero and streaming off, the first tool call the model asks for exceeds
        // the limit.
        Calculator limited = MindStack.agentBuilder(Calculator.class).model(StandIn.model()).maxToolCalls(0)
                .modelOptions(ChatOptions.builder().stream(false).build()).build();
        assertThrows(SequentialToolCallLimitExceededException.class, () -> limited.chat("add {\"a\": 1, \"b\": 1}"));
    }

    @Test
    void toolsByNameWithoutAProviderResolveNothing() {
        // Names alone resolve no tool here, so the model just echoes the text.
        Calculator agent = MindStack.agentBuilder(Calculator.class).model(StandIn.model())
                .tools(List.of("year"), t -> true).build();
        assertEquals("which year?", agent.chat("which year?"));
    }

    public static class Cities {
        @Tool(name = "city", description = "Finds a city")
        public String find(@Nullable String key) {
            return "city " + key;
        }
    }

    /**
     * Same method name as Cities but another tool name and no description, so its description is
     * derived from the method name.
     */
    public static class Rivers {
        @Tool(name = "river")
        public String find(String key) {
            return "river " + key;
        }
    }

    @Test
    void sameNamedToolMethodsKeepTheirOwnSpecs() throws Exception {
        Calculator agent = MindStack.agentBuilder(Calculator.class).model(StandIn.model())
                .tools(new Cities(), t -> true).tools(new Rivers(), t -> true).build();
        assertEquals("\"river Nile\"", agent.chat("call river {\"key\": \"Nile\"}"));
        Map<String, JSONObject> tools = new java.util.HashMap<>();
        lastRequest().getJSONArray("tools").forEach(t -> {
            JSONObject function = ((JSONObject) t).getJSONObject("function");
            tools.put(function.getString("name"), function);
        });
        assertEquals("find", tools.get("river").getString("description"), "the derived description");
        assertNull(tools.get("city").getJSONObject("parameters").get("required"), "a @Nullable parameter is optional");

        Method find = Rivers.class.getMethod("find", String.class);
        // Two separately built annotations for one method must be equal and hash alike.
        Tool one = ToolParser.createToolAnnotation(find), other = ToolParser.createToolAnnotation(find);
        assertEquals(one, other);
        assertEquals(one.hashCode(), other.hashCode());
    }

    public interface Remembering {
        @Agent(user = @Message("{{text}}"))
        String chat(String text);

        @Agent(user = @Message("{{text}}"))
        String chatIn(@MemoryId long memory, String text);
    }

    /**
     * Counts the user-role entries in the last request, that is, how many user turns memory sent.
     */
    private static long userMessagesSent() {
        return lastRequest().getJSONArray("messages").stream()
                .filter(m -> "user".equals(((JSONObject) m).getString("role"))).count();
    }

    @Test
    void memoryCarriesEarlierTurnsWithinItsWindow() {
        Remembering agent = MindStack.agentBuilder(Remembering.class).model(StandIn.model())
                .sessionId(11L).memoryId(22L).build();
        assertEquals(22L, AgentContext.of(agent).getMemory().getId());
        agent.chat("first");
        agent.chat("second");
        JSONArray messages = lastRequest().getJSONArray("messages");
        // The second request replays the first user turn, then its echoed reply, then the new
        // turn.
        assertEquals("first", messages.getJSONObject(0).getString("content"));
        assertEquals("first", messages.getJSONObject(1).getString("content"));
        assertEquals("second", messages.getJSONObject(2).getString("content"));

        // A @MemoryId argument switches to a separate memory 7, so only this one user message is
        // sent.
        agent.chatIn(7L, "elsewhere");
        assertEquals(1, userMessagesSent());

        Remembering windowed = MindStack.agentBuilder(Remembering.class).model(StandIn.model())
                .memoryWindow(MessageSelectors.recentTurns(2)).build();
        // Four turns under recentTurns(2) send only the last two user messages.
        for (int i = 0; i < 4; i++) {
            windowed.chat("turn " + i);
        }
        assertEquals(2, userMessagesSent());

        Remembering byDefault = MindStack.agentBuilder(Remembering.class).model(StandIn.model()).build();
        // Seven turns under the default window send five user messages.
        for (int i = 0; i < 7; i++) {
            byDefault.chat("turn " + i);
        }
        assertEquals(5, userMessagesSent());
    }

    @Test
    void tokenWindowWithoutAnEstimatorKeepsAToolRequestWithoutText() {
        DefaultConfiguration base = DefaultConfiguration.get();
        // A dynamic proxy over the DefaultConfiguration interface returns null for
        // tokenCountEstimateModel and forwards every other call to the real configuration.
        DefaultConfiguration noEstimator = (DefaultConfiguration) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DefaultConfiguration.class},
                (p, m, args) -> "tokenCountEstimateModel".equals(m.getName()) ? null : m.invoke(base, args));
        // Installs the proxy for this thread until the block closes.
        try (var ignored = DefaultConfigurationThreadLocalSetter.setup(noEstimator)) {
            // An AI message with null text stands for a tool request without text, and
            // maxTokens(100) must keep both messages.
            List<kd.ai.mindstack.data.message.Message> history = List.of(new UserMessage("add 2 and 3"), AIMessage.fromText(null));
            assertEquals(history, MessageSelectors.maxTokens(100).select(history));
        }
    }

    @Test
    void templateIndexesAfterAnIndexedProperty() {
        // The path indexes items, takes tags of element 0, then indexes again, so tags[1] is "b".
        Prompt prompt = Prompt.of("{{items[0].tags[1]}}", "items", List.of(Map.of("tags", List.of("a", "b"))));
        assertEquals("b", prompt.render());
    }

    @Test
    void memoryIdCallsTakeTheirMemoryFromTheAgentsProvider() {
        List<Long> made = new ArrayList<>();
        Remembering agent = MindStack.agentBuilder(Remembering.class).model(StandIn.model()).memoryId(1L)
                .memoryProvider((sessionId, memoryId) -> {
                    made.add(memoryId);
                    return MemoryProvider.provider(InMemoryMemoryStore.INSTANCE).createMemory(sessionId, memoryId);
                }).build();
        agent.chatIn(7L, "elsewhere");
        // The provider is asked first for the builder's memory 1, then for 7 from chatIn.
        assertEquals(List.of(1L, 7L), made);
    }

    @Test
    void harmlessMistakesAreReported() {
        // An unknown model name passes build and fails only at the first call.
        Remembering unknown = MindStack.agentBuilder(Remembering.class).model("no-such-model").build();
        assertThrows(IllegalArgumentException.class, () -> unknown.chat("hi"));
        // A null system text is rejected by the builder method itself.
        assertThrows(IllegalArgumentException.class,
                () -> MindStack.agentBuilder(Remembering.class).system((String) null));
    }
}
