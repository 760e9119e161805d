/*
 * Passes the conversation straight to the chat model with no reasoning rounds, wrapped as a task
 * named "non_reasoning"; one shared instance serves every caller, since the class holds no state.
 */
package kd.ai.mindstack.agent.reasoner.non;

import java.util.List;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.reasoner.Reasoner;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.model.chat.ChatModel;
import kd.ai.mindstack.taskgraph.Executable;
import kd.ai.mindstack.taskgraph.TaskGraph;

/**
 * NonReasoner is a class that implements the Reasoner interface.
 * It provides a method to reason and plan based on a given list of messages,
 * a chat model, and an agent context.
 */
public final class NonReasoner implements Reasoner {
    /**
     * Singleton instance of NonReasoner.
     */
    public static final NonReasoner INSTANCE = new NonReasoner();

    /**
     * Private constructor to prevent instantiation.
     */
    private NonReasoner() {
    }

    /**
     * Reasons and plans based on the given list of messages, chat model, and agent context.
     *
     * @param messages     the list of messages to be considered for reasoning
     * @param chatModel    the chat model to be used for reasoning
     * @param agentContext the context of the agent, containing additional information
     * @return an executable task that returns an AI message with the reasoning result
     */
    @Override
    public Executable<AIMessage> reasonAndPlan(List<Message> messages, ChatModel chatModel, AgentContext agentContext) {
        // Nothing is sent when this method runs: the chat call happens only when the returned task
        // executes, and it reads the messages list captured here at that moment, so edits made to
        // that list before execution are sent too.
        return TaskGraph.<AIMessage>TaskFn("non_reasoning", g ->
                chatModel.chat(messages, agentContext).content()
        );
    }
}
