/*
 * Orchestrator with no default stage: every stage must be given through the with* methods.
 */
package kd.ai.mindstack.lib.agents.orchestrator.driven.custom;

import kd.ai.mindstack.lib.agents.orchestrator.driven.AbstractOrchestratorAgent;

public class CustomOrchestratorAgent extends AbstractOrchestratorAgent {

    public CustomOrchestratorAgent() {
        super(null, null, null, null, null);
    }
}
