/*
 * Orchestrator whose default stages all ask an LLM, with the prompts next to this class. The
 * analyzer and planner read a JSON reply (whole text or a ```json block); each task asks the LLM
 * for its goal with its dependencies' outputs; the executor runs the tasks in the given order; the
 * synthesizer's reply is the final answer. The static stages are reused by the other agents.
 */
package kd.ai.mindstack.lib.agents.orchestrator.driven.prompt;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.output.parser.CodeBlockExtractor;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.lib.agents.orchestrator.ExecutableTask;
import kd.ai.mindstack.lib.agents.orchestrator.ExecutionResult;
import kd.ai.mindstack.lib.agents.orchestrator.ProblemDefinition;
import kd.ai.mindstack.lib.agents.orchestrator.TaskPlan;
import kd.ai.mindstack.lib.agents.orchestrator.driven.AbstractOrchestratorAgent;
import kd.ai.mindstack.utils.JsonUtil;

public class PromptDrivenOrchestratorAgent extends AbstractOrchestratorAgent {

    public PromptDrivenOrchestratorAgent() {
        super(PromptDrivenOrchestratorAgent::analyze, PromptDrivenOrchestratorAgent::plan,
                PromptDrivenOrchestratorAgent::orchestrate, PromptDrivenOrchestratorAgent::execute,
                PromptDrivenOrchestratorAgent::synthesize);
    }

    /**
     * Reply: {"intent": "...", "subGoals": ["...", ...]}
     */
    public static ProblemDefinition analyze(String question, AgentContext context) {
        JSONObject json = json(ask(prompt("prompt_analyze.md").param("question", question), context));
        return new ProblemDefinition(question, json.getString("intent"), strings(json.getJSONArray("subGoals")));
    }

    /**
     * Reply: {"tasks": [{"id": "t1", "goal": "...", "dependencies": []}, ...]}
     */
    public static TaskPlan plan(ProblemDefinition definition, AgentContext context) {
        JSONObject json = json(ask(prompt("prompt_plan.md")
                .param("question", definition.getOriginalQuestion())
                .param("intent", definition.getIntent())
                .param("sub_goals", JsonUtil.toJSONString(definition.getSubGoals())), context));
        List<TaskPlan.TaskNode> nodes = new ArrayList<>();
        for (JSONObject task : json.getJSONArray("tasks").toJavaList(JSONObject.class)) {
            nodes.add(new TaskPlan.TaskNode(task.getString("id"), task.getString("goal"),
                    strings(task.getJSONArray("dependencies"))));
        }
        return new TaskPlan(nodes);
    }

    public static List<ExecutableTask> orchestrate(TaskPlan plan, AgentContext context) {
        return toTasks(plan, PromptDrivenOrchestratorAgent::runTask);
    }

    /**
     * Asks the LLM for the task's goal with its dependencies' outputs; the reply is its output.
     */
    public static String runTask(TaskPlan.TaskNode node, String inputs, AgentContext context) {
        return ask(prompt("prompt_task.md")
                .param("question", question(context))
                .param("goal", node.getGoal())
                .param("inputs", inputs), context).getNonThinkText();
    }

    public static ExecutionResult execute(List<ExecutableTask> tasks, AgentContext context) {
        ExecutionResult result = new ExecutionResult();
        tasks.forEach(task -> result.addResult(task.getId(), task.execute(context)));
        return result;
    }

    public static AIMessage synthesize(ExecutionResult result, AgentContext context) {
        return ask(prompt("prompt_synthesize.md")
                .param("question", question(context))
                .param("results", JsonUtil.toJSONStringPretty(result.getTaskOutputs())), context);
    }

    private static Prompt prompt(String name) {
        return Prompt.load(name, PromptDrivenOrchestratorAgent.class);
    }

    private static JSONObject json(AIMessage reply) {
        String text = reply.getNonThinkText();
        return JsonUtil.parseObject(text.contains("```json") ? CodeBlockExtractor.extractFirst("json", text) : text.trim());
    }

    private static List<String> strings(JSONArray array) {
        return array == null ? new ArrayList<>() : array.toJavaList(String.class);
    }
}
