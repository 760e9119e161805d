/*
 * Carries the analyzer's output to the planner: the original question, its intent and a list of
 * sub-goals.
 */
package kd.ai.mindstack.lib.agents.orchestrator;

import java.util.List;

/**
 * A structured representation of the user's problem after analysis.
 */
public class ProblemDefinition {
    private final String originalQuestion;
    private final String intent;
    private final List<String> subGoals;

    public ProblemDefinition(String originalQuestion, String intent, List<String> subGoals) {
        this.originalQuestion = originalQuestion;
        this.intent = intent;
        // The list is stored as given rather than copied, so later changes made by the caller show
        // through getSubGoals.
        this.subGoals = subGoals;
    }

    public String getOriginalQuestion() {
        return originalQuestion;
    }

    public String getIntent() {
        return intent;
    }

    public List<String> getSubGoals() {
        return subGoals;
    }
}
