/*
 * Holds one round of reasoning steps as returned by the model, read and written through the
 * getSteps and setSteps pair.
 */
package kd.ai.mindstack.agent.reasoner.structured;

import java.util.List;

/**
 * Represents a collection of reasoning steps.
 *
 * <p>This class holds a list of {@link ReasoningStep} instances and provides
 * methods to get and set the list of reasoning steps.
 */
public class ReasoningSteps {

    /**
     * The list of reasoning steps.
     */
    private List<ReasoningStep> reasoningSteps;

    /**
     * Returns the list of reasoning steps.
     *
     * @return the list of reasoning steps
     */
    public List<ReasoningStep> getSteps() {
        // Null until setSteps is called; the list is returned as stored, not copied, so callers
        // share it.
        return reasoningSteps;
    }

    /**
     * Sets the list of reasoning steps.
     *
     * @param reasoningSteps the list of reasoning steps to set
     */
    public void setSteps(List<ReasoningStep> reasoningSteps) {
        this.reasoningSteps = reasoningSteps;
    }
}
