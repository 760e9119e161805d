/*
 * Exercises JavaCodeGenAgent's generate-review loop: a generator writes code, a reviewer approves
 * or sends feedback back to the generator, and generate returns the latest code within a round
 * limit. Both builders use the StandIn model, and each question nests fences of growing backtick
 * counts so every echoed reply carries the next stage's content. exchanges reads the request log
 * to check which role saw which message and in what order.
 */
package kd.ai.mindstack.lib.agents.codegen;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.mindstack.StandIn;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;

class JavaCodeGenAgentTest {

    private static final String V1 = "class A {\n}";
    private static final String V2 = "class A {\n    public static void main(String[] args) {\n    }\n}";

    private final JavaCodeGenAgent agent = new JavaCodeGenAgent() {
        @Override
        protected void init(AgentBuilder<LLM> gennerBuilder, AgentBuilder<LLM> reviewerBuilder) {
            gennerBuilder.model(StandIn.model());
            reviewerBuilder.model(StandIn.model());
        }
    };

    /**
     * Builds a fence of the given number of backticks; a longer outer fence lets shorter fences
     * sit inside it unbroken.
     */
    private static String fence(int ticks, String body) {
        return "`".repeat(ticks) + "\n" + body + "\n" + "`".repeat(ticks);
    }

    private static String java(String code) {
        return "```java\n" + code + "\n```";
    }

    /** (system prompt's first words, last user message) of each request since the given one */
    private static List<String> exchanges(int from) {
        List<JSONObject> requests = StandIn.SERVER.requests();
        return requests.subList(from, requests.size()).stream().map(r -> {
            JSONArray messages = r.getJSONArray("messages");
            // The first 10 characters of the system prompt tell the generator ("You are a ") from
            // the reviewer ("You review").
            return messages.getJSONObject(0).getString("content").substring(0, 10) + "|"
                    + messages.getJSONObject(messages.size() - 1).getString("content");
        }).collect(Collectors.toList());
    }

    @Test
    void reviewFeedbackGoesBackToTheGeneratorUntilTheLimit() {
        // 替身取最后一个代码块作答：生成者给出 V1 与审阅意见，审阅者退回意见，生成者再给出 V2
        String feedback = "Add a main method.\n" + fence(4, java(V2));
        String generation1 = java(V1) + "\n" + fence(5, feedback);
        String question = "Write class A.\n" + fence(6, generation1);
        int from = StandIn.SERVER.requests().size();

        // With a limit of 2 rounds, the second generation's code V2 is the result.
        assertEquals(V2, agent.generate(question, 2));

        // Generator sees the question, reviewer sees question plus first generation, generator
        // then sees only the feedback, and reviewer sees question plus the new code.
        assertEquals(List.of("You are a |" + question, "You review|" + question + "\n" + generation1,
                "You are a |" + feedback, "You review|" + question + "\n" + java(V2)), exchanges(from));
    }

    @Test
    void approvalEndsTheLoop() {
        // The innermost fence holds <OK>, which reaches the reviewer's reply as its approval.
        String question = "Write class A.\n" + fence(4, java(V1) + "\n" + fence(3, "<OK>"));
        int from = StandIn.SERVER.requests().size();

        assertEquals(V1, agent.generate(question, 3));
        // Only one generation and one approving review are sent, though the limit allows 3 rounds.
        assertEquals(2, exchanges(from).size());
    }
}
