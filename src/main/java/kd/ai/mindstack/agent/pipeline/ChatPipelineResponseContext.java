/*
 * Per-response context handed to the chunk and line hooks. It records which agent and tool calls
 * produced the text, the chunk's index and whether it was ignored. It also records whether
 * streaming and finished are set, plus the finish reason and token usage.
 */
package kd.ai.mindstack.agent.pipeline;

import java.util.List;
import java.util.Map;

import kd.ai.mindstack.agent.tool.ToolCall;
import kd.ai.mindstack.data.message.FinishReason;
import kd.ai.mindstack.data.message.TokenUsage;

/**
 * The class and all its fields are final, so an instance never changes. Each chunk index therefore
 * needs its own context object.
 */
public final class ChatPipelineResponseContext extends ChatPipelineContext {
    private final String agentName;
    private final List<ToolCall> toolCalls;
    private final int chunkIndex;
    private final boolean ignoredChunk;
    private final boolean streaming;
    private final boolean finished;
    private final FinishReason finishReason;
    private final TokenUsage tokenUsage;

    public ChatPipelineResponseContext(String agentName, List<ToolCall> toolCalls, int chunkIndex,
                                       boolean ignoredChunk, boolean streaming, boolean finished,
                                       FinishReason finishReason, TokenUsage tokenUsage,
                                       Map<String, Object> reqResCtxAttrs) {
        // Nothing is validated: any chunk index is accepted, and finishReason or tokenUsage may be
        // null.
        super(reqResCtxAttrs);
        this.agentName = agentName;
        // The tool call list is kept by reference, as in the request context.
        this.toolCalls = toolCalls;
        this.chunkIndex = chunkIndex;
        this.ignoredChunk = ignoredChunk;
        this.streaming = streaming;
        this.finished = finished;
        this.finishReason = finishReason;
        this.tokenUsage = tokenUsage;
    }

    public String getAgentName() {
        return agentName;
    }

    public List<ToolCall> getToolCalls() {
        return toolCalls;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    public boolean isIgnoredChunk() {
        return ignoredChunk;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isFinished() {
        return finished;
    }

    public FinishReason getFinishReason() {
        return finishReason;
    }

    public TokenUsage getTokenUsage() {
        return tokenUsage;
    }
}
