/*
 * Runs the prompt-driven, script-driven and hybrid OrchestratorAgent variants on a question whose
 * echoed text carries the analysis, the plan and each task's reply, so a single StandIn model
 * drives every stage. question nests these layers as JSON; lastUserText searches the shared
 * request log for the latest prompt containing a marker, to check what a task was told.
 */
package kd.ai.mindstack.lib.agents.orchestrator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.StandIn;
import kd.ai.mindstack.agent.engine.AgentContext;

class OrchestratorAgentTest {

    /**
     * The true flag keeps key insertion order, so id, goal and dependencies serialize in that
     * order.
     */
    private static JSONObject task(String id, String goal, String... dependencies) {
        return new JSONObject(true).fluentPut("id", id).fluentPut("goal", goal).fluentPut("dependencies", List.of(dependencies));
    }

    /**
     * 替身回显无代码块的提示：问题行内的 ```json 片段即分析结果（反引号写成 \u0060 以免截断），
     * 其 intent 中的代码块是计划，各任务目标中的代码块是任务的回复；合成一步回显提示。
     */
    private static String question(JSONObject... tasks) {
        // The plan is a JSON object holding a tasks array of the given nodes.
        String plan = new JSONObject().fluentPut("tasks", List.of(tasks)).toJSONString();
        String analysis = new JSONObject(true).fluentPut("intent", "Name the capital, then describe it.\n```\n" + plan + "\n```")
                .fluentPut("subGoals", List.of("name the capital", "describe it")).toJSONString();
        // The analysis JSON follows the question on the same line inside a json fence.
        return "What is the capital of France? ```json" + analysis.replace("`", "\\u0060") + "```";
    }

    private static AgentContext context() {
        return AgentContext.of(MindStack.llmBuilder().model(StandIn.model()).build());
    }

    private static String lastUserText(String containing) {
        return StandIn.SERVER.requests().stream().map(r -> {
            JSONArray messages = r.getJSONArray("messages");
            return messages.getJSONObject(messages.size() - 1).getString("content");
        }).filter(text -> text.contains(containing)).reduce((a, b) -> b).orElseThrow();
    }

    @Test
    void promptDrivenAsksTheModelAtEveryStage() {
        String question = question(task("t1", "Name the capital.\n```\nParis\n```"),
                task("t2", "Describe the capital.\n```\nParis is the capital of France.\n```", "t1"));

        String answer = OrchestratorAgent.prompt().solve(question, context()).getText();

        // t2's prompt carries t1's reply as a JSON map, showing dependency results flow into
        // dependent tasks.
        assertTrue(lastUserText("Task:\nDescribe the capital.").contains("{\"t1\":\"Paris\"}"));
        // The synthesizer's reply echoes its own prompt.
        assertTrue(answer.startsWith("Answer the question below"), answer);
        // Results appear tab-indented, t1 before t2.
        assertTrue(answer.contains("\"t1\":\"Paris\",\n\t\"t2\":\"Paris is the capital of France.\""), answer);
    }

    @Test
    void scriptDrivenRunsTheScriptsTheModelWrites() {
        // Four-backtick fences keep the javascript fence intact through the echo, so each task's
        // reply is a script; context_inputs holds dependency results as a JSON string.
        String question = question(task("t1", "Name the capital.\n````\n```javascript\nreturn 'Paris';\n```\n````"),
                task("t2", "Describe the capital.\n````\n```javascript\n"
                        + "return JSON.parse(context_inputs)['t1'] + ' is the capital of France.';\n```\n````", "t1"));

        String answer = OrchestratorAgent.script().solve(question, context()).getText();

        // The scripts' return values become the task results, giving the same map as the
        // prompt-driven run.
        assertTrue(answer.contains("\"t1\":\"Paris\",\n\t\"t2\":\"Paris is the capital of France.\""), answer);
    }

    @Test
    void hybridRunsAScriptedTaskAndAPromptedOne() {
        // t1 的回复含脚本，按脚本执行；t2 的回复无代码块，按提示驱动的任务执行
        String question = question(task("t1", "Name the capital.\n````\n```javascript\nreturn 'Paris';\n```\n````"),
                task("t2", "Describe the capital.\n```\nParis is the capital of France.\n```", "t1"));

        String answer = OrchestratorAgent.hybrid().solve(question, context()).getText();

        // The hybrid task prompt offers a reply without code as an option.
        assertTrue(lastUserText("Task:\nName the capital.").contains("If the task needs no code, reply without a code block"));
        String t2 = lastUserText("Task:\nDescribe the capital.");
        // t2's prompt begins like a prompt-driven task's and still receives t1's scripted result.
        assertTrue(t2.startsWith("You are carrying out one task") && t2.contains("{\"t1\":\"Paris\"}"), t2);
        assertTrue(answer.contains("\"t1\":\"Paris\",\n\t\"t2\":\"Paris is the capital of France.\""), answer);
    }
}
