package kd.ai.mindstack.agent.reasoner;

import java.util.List;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.model.chat.ChatModel;
import kd.ai.mindstack.taskgraph.Executable;

/**
 * The Reasoner interface defines a method for reasoning and planning over a conversation.
 * Implementations of this interface should provide specific reasoning strategies.
 */
public interface Reasoner {

    /**
     * Builds an executable task that produces an AI message as the result of reasoning.
     *
     * @param messages The list of messages to be processed.
     * @param chatModel The chat model used to produce the answer.
     * @param agentContext The agent context containing necessary information and configurations.
     * @return An executable task that produces the AI message.
     */
    Executable<AIMessage> reasonAndPlan(List<Message> messages, ChatModel chatModel, AgentContext agentContext);
}
