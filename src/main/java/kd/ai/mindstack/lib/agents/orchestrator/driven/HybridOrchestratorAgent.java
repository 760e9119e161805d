/*
 * Orchestrator with prompt-driven analysis and planning and script-driven orchestration (the LLM
 * writes each task's JavaScript); tasks are executed and synthesized as in the prompt-driven agent.
 */
package kd.ai.mindstack.lib.agents.orchestrator.driven;

import kd.ai.mindstack.lib.agents.orchestrator.driven.prompt.PromptDrivenOrchestratorAgent;
import kd.ai.mindstack.lib.agents.orchestrator.driven.script.ScriptDrivenOrchestratorAgent;

public class HybridOrchestratorAgent extends AbstractOrchestratorAgent {

    public HybridOrchestratorAgent() {
        super(PromptDrivenOrchestratorAgent::analyze, PromptDrivenOrchestratorAgent::plan,
                ScriptDrivenOrchestratorAgent::orchestrate, PromptDrivenOrchestratorAgent::execute,
                PromptDrivenOrchestratorAgent::synthesize);
    }
}
