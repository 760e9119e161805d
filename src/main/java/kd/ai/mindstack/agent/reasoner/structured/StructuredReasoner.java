/*
 * Runs several rounds of structured reasoning through ReasoningStepAgent, then asks the chat model
 * for a final answer with every collected step placed in the conversation. Each round sees the
 * original messages, a system prompt bounding the step count and the steps of all earlier rounds,
 * and the loop ends early once a round's last step asks for FINAL_ANSWER. The rounds run eagerly
 * inside reasonAndPlan; only the final answer call is deferred to the returned task.
 */
package kd.ai.mindstack.agent.reasoner.structured;

import java.util.ArrayList;
import java.util.List;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.agent.reasoner.Reasoner;
import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.data.message.SystemMessage;
import kd.ai.mindstack.model.chat.ChatModel;
import kd.ai.mindstack.observation.log.Logable;
import kd.ai.mindstack.taskgraph.Executable;
import kd.ai.mindstack.taskgraph.TaskGraph;
import kd.ai.mindstack.utils.JsonUtil;
import kd.ai.mindstack.utils.Maps;

/**
 * StructuredReasoner is a class that implements the Reasoner interface and Logable interface.
 * It is responsible for reasoning and planning based on structured reasoning.
 */
public class StructuredReasoner implements Reasoner, Logable {
    /** The name of the StructuredReasoner class. */
    private static final String NAME = StructuredReasoner.class.getSimpleName();

    /**
     * Collects structured reasoning steps and builds the task that produces the final answer.
     *
     * @param messages    The list of messages to be processed.
     * @param chatModel   The chat model used to produce the final answer.
     * @param agentContext The context of the agent, providing necessary information for reasoning.
     * @return An executable task that produces the AI message containing the final answer.
     */
    @Override
    public Executable<AIMessage> reasonAndPlan(List<Message> messages, ChatModel chatModel, AgentContext agentContext) {
        // Collects steps from every round in order; this flat list, not the per-round history, is
        // what the final answer sees.
        List<ReasoningStep> allReasoningSteps = new ArrayList<>();
        int reasoningMaxSteps = DefaultConfiguration.get().reasoningMaxSteps();
        // Because of the post-increment in the loop test, stepCount is 1 in the first round; with
        // a maximum of 3 the rounds are numbered 1, 2 and 3 and the fourth test fails. With a
        // maximum of 0 no round runs and the final request gets an empty step list.
        int stepCount = 0;

        // Perform structured reasoning steps
        List<Message> reasoningMessages = new ArrayList<>(messages);
        // The system prompt goes at index 0 of the working copy only, so the caller's list is
        // untouched and the final answer request carries no such prompt.
        reasoningMessages.add(0, new SystemMessage(
                prompt_system(1, reasoningMaxSteps)
        ));
        // Continue to generate reasoning steps until reaching the maximum number of steps
        while (stepCount++ < reasoningMaxSteps) {
            // Get tools available in the agent context
            List<ToolObject> tools = agentContext.getToolService().getTools();

            // Reasoning and retrieve reasoning steps
            ReasoningSteps steps = ReasoningStepAgent.reasoning(reasoningMessages, agentContext.getModel(), tools);
            // A round without steps has nothing to build on, so it goes on to the final answer.
            if (steps.getSteps() == null || steps.getSteps().isEmpty()) {
                break;
            }

            // Add the obtained reasoning steps to the mutable list of reasoning steps
            allReasoningSteps.addAll(steps.getSteps());

            // Determine the next action
            NextAction nextAction = steps.getSteps().get(steps.getSteps().size() - 1).getNextAction();
            // Only the last step of the round decides; a FINAL_ANSWER there stops the loop before
            // that round is appended to the working messages, though its steps are already in the
            // collected list.
            if (nextAction == NextAction.FINAL_ANSWER) {
                break; // If the next action is the final answer, exit the loop
            }
            // Add this round's reasoning steps to reasoningMessages so the next round builds on them.
            reasoningMessages.add(AIMessage.fromText(
                    JsonUtil.toJSONString(Maps.of("reason_steps_round_" + stepCount, steps.getSteps()))
            ));
        }

        // Generate final answer based on reasoning steps
        String reasoningSteps = JsonUtil.toJSONString(Maps.of("reason_step", allReasoningSteps));
        // The final request starts from the caller's original messages and appends three AI
        // messages: the lead-in prompt, the steps as JSON under the key "reason_step", and the
        // closing prompt.
        List<Message> newMessages = new ArrayList<>(messages);
        newMessages.add(AIMessage.fromText(prompt_before_reasoning_steps()));
        newMessages.add(AIMessage.fromText(reasoningSteps));
        newMessages.add(AIMessage.fromText(prompt_after_reasoning_steps()));
        // The task is named after this class; the chat call and its messages are fixed here but
        // run only when the task executes.
        return TaskGraph.<AIMessage>TaskFn(NAME, g ->
                chatModel.chat(newMessages, agentContext).content()
        );
    }

    /**
     * Generates the system prompt for the reasoning process.
     *
     * @param min_steps The minimum number of reasoning steps.
     * @param max_steps The maximum number of reasoning steps.
     * @return The system prompt as a string.
     */
    private String prompt_system(int min_steps, int max_steps) {
        // Load the system prompt from a file and substitute the minimum and maximum steps
        return Prompt.load("prompt_system.md", StructuredReasoner.class)
                .param("min_steps", min_steps)
                .param("max_steps", max_steps)
                .render();
    }

    /**
     * Retrieves the prompt to be used before reasoning steps.
     *
     * @return The prompt as a string.
     */
    private String prompt_before_reasoning_steps() {
        // Load the prompt before reasoning steps from a file
        return Prompt.load("prompt_before_reasoning_steps.md", StructuredReasoner.class).getTemplate();
    }

    /**
     * Retrieves the prompt to be used after reasoning steps.
     *
     * @return The prompt as a string.
     */
    private String prompt_after_reasoning_steps() {
        // Load the prompt after reasoning steps from a file
        return Prompt.load("prompt_after_reasoning_steps.md", StructuredReasoner.class).getTemplate();
    }
}
