/*
 * One step of structured reasoning as the model returns it in JSON: a short title, the step's
 * reasoning, and the action that should follow it.
 */
package kd.ai.mindstack.agent.reasoner.structured;

public class ReasoningStep {

    /**
     * 步骤标题
     */
    private String title;

    /**
     * 该步骤的推理内容
     */
    private String reasoning;

    /**
     * 下一步动作
     */
    private NextAction nextAction;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getReasoning() {
        return reasoning;
    }

    public void setReasoning(String reasoning) {
        this.reasoning = reasoning;
    }

    public NextAction getNextAction() {
        return nextAction;
    }

    public void setNextAction(NextAction nextAction) {
        this.nextAction = nextAction;
    }
}
