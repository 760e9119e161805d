/*
 * Request-side context handed to onRequest. It adds the agent name and tool calls to the shared
 * attributes.
 */
package kd.ai.mindstack.agent.pipeline;

import java.util.List;
import java.util.Map;

import kd.ai.mindstack.agent.tool.ToolCall;

public class ChatPipelineRequestContext extends ChatPipelineContext {
    private final String agentName;
    private final List<ToolCall> toolCalls;

    public ChatPipelineRequestContext(String agentName, List<ToolCall> toolCalls, Map<String, Object> reqResCtxAttrs) {
        super(reqResCtxAttrs);
        this.agentName = agentName;
        // The list is stored as passed, not copied, so later changes by its owner stay visible.
        this.toolCalls = toolCalls;
    }

    public String getAgentName() {
        return agentName;
    }

    public List<ToolCall> getToolCalls() {
        return toolCalls;
    }
}
