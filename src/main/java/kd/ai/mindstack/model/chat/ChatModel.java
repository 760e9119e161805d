package kd.ai.mindstack.model.chat;

import java.util.List;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.model.Model;
import kd.ai.mindstack.model.chat.response.ChatResponse;

/**
 * Represents a large language model that takes {@link Message}(s) as inputs and returns a {@link
 * AIMessage} as an output.
 */
public interface ChatModel extends Model {

    /**
     * Sends a chat request to the model.
     *
     * @param messages the list of messages to send
     * @param context  the agent context
     * @return the chat response
     */
    ChatResponse<AIMessage> chat(List<Message> messages, AgentContext context);
}
