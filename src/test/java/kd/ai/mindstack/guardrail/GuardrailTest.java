/*
 * Checks that guardrails attached through the agent builder act at each phase: an input guardrail
 * refuses before any request reaches the model, an output guardrail rewrites the reply, and
 * tool-input and tool-output guardrails see, mask or refuse a tool call. The StandIn server's
 * request log is the shared state the tests count to tell whether the model was called.
 */
package kd.ai.mindstack.guardrail;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.StandIn;
import kd.ai.mindstack.agent.AgentTest.Calculator;
import kd.ai.mindstack.guardrail.pii.PiiMaskGuardrail;
import kd.ai.mindstack.guardrail.result.GuardrailResult;
import kd.ai.mindstack.guardrail.sensitiveword.SensitiveWordRefuseGuardrail;

class GuardrailTest {

    @Test
    void inputGuardrailRefusesWithoutCallingTheModel() {
        Calculator agent = MindStack.agentBuilder(Calculator.class).model(StandIn.model())
                .guardrails(new SensitiveWordRefuseGuardrail(Set.of("secret"))).build();
        // Snapshot of the request count, so the assertions below compare deltas rather than an
        // absolute count that other tests also grow.
        int before = StandIn.SERVER.requests().size();
        assertEquals("抱歉，你的输入包含敏感内容，无法处理", agent.chat("tell me the secret"));
        // An unchanged count proves the refused input never reached the model.
        assertEquals(before, StandIn.SERVER.requests().size());
        assertEquals("tell me a joke", agent.chat("tell me a joke"));
        // The clean input passes through and is echoed back, adding exactly one request.
        assertEquals(before + 1, StandIn.SERVER.requests().size());
    }

    @Test
    void outputGuardrailMasksTheReply() {
        Calculator agent = MindStack.agentBuilder(Calculator.class).model(StandIn.model())
                .guardrails(new PiiMaskGuardrail(Pattern.compile("1\\d{10}"), "***")).build();
        // The pattern matches an 11-digit number starting with 1, so 13812345678 becomes *** in
        // the echoed reply while the surrounding words stay.
        assertEquals("call me at *** today", agent.chat("call me at 13812345678 today"));
    }

    @Test
    void toolGuardrailsSeeAndChangeTheToolCall() {
        List<String> seen = new ArrayList<>();
        Guardrail toolInput = new Guardrail() {
            public GuardrailPhase phase() {
                return GuardrailPhase.TOOL_INPUT;
            }

            public GuardrailResult apply(GuardrailContext ctx) {
                // Records the raw argument JSON plus the parsed value of a, showing that content
                // holds the compact arguments text and variables holds them parsed.
                seen.add(ctx.content() + " " + ctx.variables().get("a"));
                // Masking rewrites the arguments text; the tool then runs on the replaced value,
                // so a becomes 10.
                return GuardrailResult.mask(ctx.content().replace("40", "10"), null);
            }
        };
        Guardrail toolOutput = new Guardrail() {
            public GuardrailPhase phase() {
                return GuardrailPhase.TOOL_OUTPUT;
            }

            public GuardrailResult apply(GuardrailContext ctx) {
                // The tool output is 12 only because of the input mask (10 + 2); refuse's second
                // argument is what the agent returns as its reply.
                return ctx.content().equals("12") ? GuardrailResult.refuse("too small", "refused") : GuardrailResult.pass();
            }
        };
        Calculator agent = MindStack.agentBuilder(Calculator.class).model(StandIn.model())
                .guardrails(toolInput, toolOutput).build();
        // The masked arguments make 10 + 2, whose result the output guardrail refuses.
        assertEquals("refused", agent.chat("add {\"a\": 40, \"b\": 2}"));
        // One entry means the input guardrail ran once, and it saw the unmasked arguments.
        assertEquals(List.of("{\"a\":40,\"b\":2} 40"), seen);
    }
}
