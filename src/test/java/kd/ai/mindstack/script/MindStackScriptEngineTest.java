package kd.ai.mindstack.script;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import kd.ai.mindstack.script.engine.ScriptConfig;
import kd.ai.mindstack.script.engine.ScriptEngineType;
import kd.ai.mindstack.script.exception.ScriptSecurityException;

class MindStackScriptEngineTest {

    @ParameterizedTest
    @EnumSource(value = ScriptEngineType.class, names = {"GRAALJS", "NASHORN"})
    void runsScriptOverContextValues(ScriptEngineType type) {
        MindStackScriptEngine engine = MindStackScriptEngine.create(ScriptConfig.builder().preferredEngine(type).build());
        engine.setContext("n", 10);
        engine.setContext("name", "sum");
        Object result = engine.execute("// no eval, no exit() here\n"
                + "const parts = [];\n"
                + "for (let i = 1; i <= context_n; i++) { parts.push(i); }\n"
                + "return { total: parts.reduce(function (a, b) { return a + b; }, 0), label: context_name + ':' + parts.length };");
        Map<?, ?> map = assertInstanceOf(Map.class, result);
        assertEquals(55, ((Number) map.get("total")).intValue());
        assertEquals("sum:10", map.get("label"));
    }

    @Test
    void refusesForbiddenConstructNamingItsLine() {
        MindStackScriptEngine engine = MindStackScriptEngine.create();
        ScriptSecurityException e = assertThrows(ScriptSecurityException.class,
                () -> engine.execute("const a = 1;\nreturn a + eval('1');"));
        assertEquals(2, e.getViolations().get(0).getLine());
        assertTrue(e.getMessage().contains("line 2, col 12"), e.getMessage());
    }
}
