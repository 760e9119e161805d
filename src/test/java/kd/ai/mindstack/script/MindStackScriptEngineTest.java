/*
 * Exercises MindStackScriptEngine under GraalJS and Nashorn: context values bound as
 * context_<name>, a script body ending in a top-level return, console and logger output, error
 * wrapping, let and const handling, binding helpers such as Prompt, message constructors and
 * JavaTypes, building an agent inside a script, and a security check that refuses forbidden
 * constructs before running. Parameterized tests run each case once per engine type, and results
 * come back as Java maps or wrapped objects that ArgumentUnwrapper opens.
 */
package kd.ai.mindstack.script;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import kd.ai.mindstack.StandIn;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.agent.spec.annotation.Tool;
import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.config.DefaultConfigurationThreadLocalSetter;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.UserMessage;
import kd.ai.mindstack.provider.tool.ToolProvider;
import kd.ai.mindstack.script.bindings.ArgumentUnwrapper;
import kd.ai.mindstack.script.engine.NashornScriptEngine;
import kd.ai.mindstack.script.engine.ScriptConfig;
import kd.ai.mindstack.script.engine.ScriptEngineType;
import kd.ai.mindstack.script.exception.ScriptExecutionException;
import kd.ai.mindstack.script.exception.ScriptSecurityException;

class MindStackScriptEngineTest {

    /**
     * Builds an engine preferring the given type, so each parameterized test runs the same script
     * on both engines.
     */
    private static MindStackScriptEngine engine(ScriptEngineType type) {
        return MindStackScriptEngine.create(ScriptConfig.builder().preferredEngine(type).build());
    }

    @ParameterizedTest
    @EnumSource(value = ScriptEngineType.class, names = {"GRAALJS", "NASHORN"})
    void runsScriptOverContextValues(ScriptEngineType type) {
        MindStackScriptEngine engine = engine(type);
        // setContext exposes n to scripts as context_n; that prefix is what the script reads.
        engine.setContext("n", 10);
        engine.setContext("name", "sum");
        // The leading comment names eval and exit() only as text, and the security check lets it
        // through.
        Object result = engine.execute("// no eval, no exit() here\n"
                + "const parts = [];\n"
                + "for (let i = 1; i <= context_n; i++) { parts.push(i); }\n"
                + "return { total: parts.reduce(function (a, b) { return a + b; }, 0), label: context_name + ':' + parts.length };");
        // A returned JS object converts to a Java Map; 1 through 10 sum to 55 and the label joins
        // name and count.
        Map<?, ?> map = assertInstanceOf(Map.class, result);
        assertEquals(55, ((Number) map.get("total")).intValue());
        assertEquals("sum:10", map.get("label"));
    }

    @ParameterizedTest
    @EnumSource(value = ScriptEngineType.class, names = {"GRAALJS", "NASHORN"})
    void consoleAndLoggerPrintAndErrorsComeBack(ScriptEngineType type) {
        MindStackScriptEngine engine = engine(type);
        // System.err is swapped and restored in finally so console and logger output is captured
        // without the swap outliving this test.
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        Object result;
        try {
            // The strings contain let and const as words, which must come through untouched.
            result = engine.execute("const word = 'let me';\nconsole.log('log ' + word);\nlogger.warn(\"warn const\");\nreturn word;");
        } finally {
            System.setErr(err);
        }
        assertEquals("let me", result);
        assertTrue(out.toString().contains("log let me"), out.toString());
        assertTrue(out.toString().contains("warn const"), out.toString());
        // A thrown JS error surfaces as ScriptExecutionException.
        assertThrows(ScriptExecutionException.class, () -> engine.execute("throw new Error('boom');"));
    }

    @ParameterizedTest
    @EnumSource(value = ScriptEngineType.class, names = {"GRAALJS", "NASHORN"})
    void letAndConstKeptInCommentsAndPropertyNames(ScriptEngineType type) {
        // The quote inside the comment and the let and const property names must reach the engine
        // unchanged; o.let + o.const is 3.
        Object result = engine(type).execute("/* it's */ let o = JSON.parse('{\"let\": 1, \"const\": 2}');\n"
                + "var fs = [];\nfor (let i = 0; i < 2; i++) { fs.push(function () { return i; }); }\n"
                + "return o.let + o.const + ':' + fs[0]();");
        // GraalJS gives each loop iteration its own i, so the first closure returns 0; under
        // Nashorn the closures share one i and see its final value 2.
        assertEquals(type == ScriptEngineType.GRAALJS ? "3:0" : "3:2", result);
    }

    @Test
    void nashornRunsScriptFunction() {
        // Used directly, without MindStackScriptEngine, to call a script function from Java.
        NashornScriptEngine engine = new NashornScriptEngine();
        AtomicReference<Object> fn = new AtomicReference<>();
        engine.setContext("fn", fn);
        // The script hands a JS function out through the AtomicReference, and executeFunction
        // calls it with 2 and 3.
        engine.execute("context_fn.set(function (a, b) { return a + b; });");
        assertEquals(5, ((Number) engine.executeFunction(fn.get(), 2, 3)).intValue());
    }

    @ParameterizedTest
    @EnumSource(value = ScriptEngineType.class, names = {"GRAALJS", "NASHORN"})
    void bindingsBuildPromptsMessagesAndDates(ScriptEngineType type) {
        // Prompt, UserMessage, SystemMessage, AIMessage and JavaTypes are available as globals in
        // the script.
        Object result = engine(type).execute("var p = Prompt('Hello {{name}}').param('name', 'Ann');\n"
                + "var d = JavaTypes.parseDate('2024-01-02T03:04:05Z');\n"
                + "return { prompt: p, user: UserMessage(p.render()), system: SystemMessage('rule').getText(),\n"
                + "  ai: AIMessage('ok').getText(), iso: JavaTypes.formatDate(JavaTypes.date(d.getTime() + 1000)),\n"
                + "  later: JavaTypes.date(d.getTime() + 1).after(d), date: d };");
        Map<?, ?> map = assertInstanceOf(Map.class, result);
        // Java objects placed in the returned map may arrive wrapped, so ArgumentUnwrapper
        // recovers the Prompt, UserMessage and Date.
        assertEquals("Hello Ann", ArgumentUnwrapper.<Prompt>unwrap(map.get("prompt")).render());
        assertEquals("Hello Ann", ArgumentUnwrapper.<UserMessage>unwrap(map.get("user")).getText());
        assertEquals("rule", map.get("system"));
        assertEquals("ok", map.get("ai"));
        // Adding 1000 ms moves the formatted instant one second on, printed with milliseconds and
        // a Z suffix.
        assertEquals("2024-01-02T03:04:06.000Z", map.get("iso"));
        assertEquals(true, map.get("later"));
        // The Date comes back as the same instant that was parsed.
        assertEquals(1704164645000L, ArgumentUnwrapper.<Date>unwrap(map.get("date")).getTime());
    }

    /**
     * Tool class the script's agent resolves by the name clock.
     */
    public static class Clock {
        @Tool(description = "Tells the year")
        public String clock() {
            return "year 2026";
        }
    }

    @ParameterizedTest
    @EnumSource(value = ScriptEngineType.class, names = {"GRAALJS", "NASHORN"})
    void scriptAgentCallsNamedTool(ScriptEngineType type) throws Exception {
        // Wraps the clock method as a ToolObject bound to a Clock instance.
        ToolObject clock = ToolObject.create(new Clock(), Clock.class.getMethod("clock"));
        // A provider that knows only clock; getTool returns null for any other name, which hasTool
        // turns into false.
        ToolProvider tools = new ToolProvider() {
            public List<ToolObject> getTool(String name) { return "clock".equals(name) ? List.of(clock) : null; }
            public boolean hasTool(String name) { return getTool(name) != null; }
            public int size() { return 1; }
        };
        DefaultConfiguration base = DefaultConfiguration.get();
        // A dynamic proxy returns the test's provider for toolProvider() and forwards every other
        // call to the real configuration.
        DefaultConfiguration cfg = (DefaultConfiguration) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DefaultConfiguration.class},
                (proxy, method, args) -> "toolProvider".equals(method.getName()) ? tools : method.invoke(base, args));
        MindStackScriptEngine engine = engine(type);
        // Passes the Java model object into the script as context_model.
        engine.setContext("model", StandIn.model());
        Object result;
        // The try-with-resources installs the proxy configuration on this thread only while the
        // script runs, so tools('clock') inside the script finds the clock tool.
        try (DefaultConfigurationThreadLocalSetter ignored = DefaultConfigurationThreadLocalSetter.setup(cfg)) {
            result = engine.execute("const agent = MindStack.agent().model(context_model).tools('clock').build();\n"
                    + "return agent.chat('what does clock say?');");
        }
        // The reply text is the tool's return value as a JSON string, quotes included.
        assertEquals("\"year 2026\"", ArgumentUnwrapper.<AIMessage>unwrap(result).getText());
    }

    @Test
    void refusesForbiddenConstructNamingItsLine() {
        // The no-argument create, without a preferred engine.
        MindStackScriptEngine engine = MindStackScriptEngine.create();
        ScriptSecurityException e = assertThrows(ScriptSecurityException.class,
                () -> engine.execute("const a = 1;\nreturn a + eval('1');"));
        assertEquals(2, e.getViolations().get(0).getLine());
        assertTrue(e.getMessage().contains("line 2, col 12"), e.getMessage());
    }
}
