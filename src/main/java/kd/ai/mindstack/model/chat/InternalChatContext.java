/*
 * Plain mutable holder with package-visible fields and no methods, carrying state for a chat call.
 * It holds request and parent ids, agent contexts, messages, options, the endpoint, a function
 * from a tool call list to a ChatResponse<AIMessage>, and the tool calls collected so far.
 */
package kd.ai.mindstack.model.chat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import kd.ai.mindstack.agent.engine.AgentCallContext;
import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.tool.ToolCall;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.model.chat.response.ChatResponse;

class InternalChatContext {

    long requestId;

    long parentId;

    AgentCallContext agentCallContext;

    AgentContext context;

    List<Message> messages;

    ChatOptions modelOptions;

    StreamChatModelUsage streamChatModelUsage;

    String endpoint;

    Function<List<ToolCall>, ChatResponse<AIMessage>> functionCaller;

    AtomicReference<List<ToolCall>> toolCalls;

    // 保存一次请求的工具调用
    List<ToolCall> currentToolCalls;

    Map<String, Object> reqResCtxAttrs;

    // 用于标记是否工具调用后的请求：
    boolean isToolCallRequest;
}
