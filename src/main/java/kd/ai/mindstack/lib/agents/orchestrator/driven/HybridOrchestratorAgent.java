/*
 * Orchestrator that mixes the two ways: at orchestration each task is asked for its JavaScript as
 * in the script-driven agent; a task whose reply holds a script runs it, and a task whose reply
 * holds none runs as the prompt-driven agent's task. The other stages are the prompt-driven ones.
 */
package kd.ai.mindstack.lib.agents.orchestrator.driven;

import kd.ai.mindstack.lib.agents.orchestrator.driven.prompt.PromptDrivenOrchestratorAgent;
import kd.ai.mindstack.lib.agents.orchestrator.driven.script.ScriptDrivenOrchestratorAgent;

public class HybridOrchestratorAgent extends AbstractOrchestratorAgent {

    public HybridOrchestratorAgent() {
        super(PromptDrivenOrchestratorAgent::analyze, PromptDrivenOrchestratorAgent::plan,
                (plan, c) -> ScriptDrivenOrchestratorAgent.orchestrate(plan, c, PromptDrivenOrchestratorAgent::runTask),
                PromptDrivenOrchestratorAgent::execute,
                PromptDrivenOrchestratorAgent::synthesize);
    }
}
