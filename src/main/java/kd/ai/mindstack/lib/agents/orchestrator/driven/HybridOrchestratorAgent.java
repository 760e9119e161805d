/*
 * Orchestrator that mixes the two ways: at orchestration each task is asked for its JavaScript as
 * in the script-driven agent; a task whose reply holds a script runs it, and a task whose reply
 * holds none runs as the prompt-driven agent's task. The other stages are the prompt-driven ones.
 */
package kd.ai.mindstack.lib.agents.orchestrator.driven;

import java.util.List;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.lib.agents.orchestrator.ExecutableTask;
import kd.ai.mindstack.lib.agents.orchestrator.TaskPlan;
import kd.ai.mindstack.lib.agents.orchestrator.driven.prompt.PromptDrivenOrchestratorAgent;
import kd.ai.mindstack.lib.agents.orchestrator.driven.script.ScriptDrivenOrchestratorAgent;

public class HybridOrchestratorAgent extends AbstractOrchestratorAgent {

    public HybridOrchestratorAgent() {
        super(PromptDrivenOrchestratorAgent::analyze, PromptDrivenOrchestratorAgent::plan,
                HybridOrchestratorAgent::orchestrate, PromptDrivenOrchestratorAgent::execute,
                PromptDrivenOrchestratorAgent::synthesize);
    }

    public static List<ExecutableTask> orchestrate(TaskPlan plan, AgentContext context) {
        return ScriptDrivenOrchestratorAgent.orchestrate(plan, context, PromptDrivenOrchestratorAgent::runTask);
    }
}
