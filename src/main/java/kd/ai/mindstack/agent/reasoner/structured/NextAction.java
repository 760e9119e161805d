package kd.ai.mindstack.agent.reasoner.structured;

/**
 * Enum representing the next action to be taken.
 *
 * <p>This enum defines the possible next actions in a process, such as continuing,
 * validating, providing a final answer, or resetting.
 */
public enum NextAction {

    /**
     * Continue to the next step.
     */
    CONTINUE,

    /**
     * Validate the current step.
     */
    VALIDATE,

    /**
     * Provide the final answer.
     */
    FINAL_ANSWER,

    /**
     * Reset the process.
     */
    RESET;
}
