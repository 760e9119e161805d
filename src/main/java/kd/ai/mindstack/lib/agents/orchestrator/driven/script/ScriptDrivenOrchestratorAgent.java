/*
 * Orchestrator whose orchestration stage has the LLM write JavaScript for each task (the first
 * ```javascript block of its reply), run by MindStackScriptEngine when the task executes. The
 * script sees context_question and context_inputs (its dependencies' outputs as a JSON object
 * text) and returns the task's output. The other stages are the prompt-driven ones.
 */
package kd.ai.mindstack.lib.agents.orchestrator.driven.script;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.output.parser.CodeBlockExtractor;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.exception.NoScriptCodeBlockException;
import kd.ai.mindstack.lib.agents.orchestrator.ExecutableTask;
import kd.ai.mindstack.lib.agents.orchestrator.TaskPlan;
import kd.ai.mindstack.lib.agents.orchestrator.driven.AbstractOrchestratorAgent;
import kd.ai.mindstack.lib.agents.orchestrator.driven.prompt.PromptDrivenOrchestratorAgent;
import kd.ai.mindstack.script.MindStackScriptEngine;
import kd.ai.mindstack.utils.JsonUtil;

public class ScriptDrivenOrchestratorAgent extends AbstractOrchestratorAgent {

    public ScriptDrivenOrchestratorAgent() {
        super(PromptDrivenOrchestratorAgent::analyze, PromptDrivenOrchestratorAgent::plan,
                ScriptDrivenOrchestratorAgent::orchestrate, PromptDrivenOrchestratorAgent::execute,
                PromptDrivenOrchestratorAgent::synthesize);
    }

    public static List<ExecutableTask> orchestrate(TaskPlan plan, AgentContext context) {
        return orchestrate(plan, context, null);
    }

    /**
     * With withoutScript given, the prompt allows a task that needs no code to be answered without
     * a script, and such a task runs through withoutScript instead of failing.
     */
    public static List<ExecutableTask> orchestrate(TaskPlan plan, AgentContext context, TaskRunner withoutScript) {
        Map<String, String> scripts = new HashMap<>();
        for (TaskPlan.TaskNode node : plan.getTasks()) {
            String reply = ask(Prompt.load("prompt_script.md", ScriptDrivenOrchestratorAgent.class)
                    .param("question", question(context))
                    .param("goal", node.getGoal())
                    .param("dependencies", JsonUtil.toJSONString(node.getDependencies()))
                    .param("without_script", withoutScript == null ? "" : "\nIf the task needs no code, reply "
                            + "without a code block: a language model then carries the task out."), context).getNonThinkText();
            try {
                scripts.put(node.getId(), CodeBlockExtractor.extractFirst("javascript", reply));
            } catch (NoScriptCodeBlockException e) {
                if (withoutScript == null) {
                    throw e;
                }
            }
        }
        return toTasks(plan, (node, inputs, c) -> {
            if (!scripts.containsKey(node.getId())) {
                return withoutScript.run(node, inputs, c);
            }
            MindStackScriptEngine engine = MindStackScriptEngine.create();
            engine.setContext("question", question(c));
            engine.setContext("inputs", inputs);
            Object out = engine.execute(scripts.get(node.getId()));
            return out instanceof String ? (String) out : JsonUtil.toJSONString(out);
        });
    }
}
