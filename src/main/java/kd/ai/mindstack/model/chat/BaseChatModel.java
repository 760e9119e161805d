/*
 * Turns a message list into an HTTP chat request and turns the reply, whether streamed or whole,
 * into an AIMessage. When the reply ends for tool calls, it runs the tools and asks the model
 * again. chat builds an InternalChatContext holding ids, endpoint, options and a read-only
 * attribute map that every pipeline call and observation shares. generate sends the body through
 * the request pipelines and picks parseStreamResponse or parseNonStreamResponse by Content-Type.
 * Both parsers push text through the response pipelines in reverse order. On a tool-call finish,
 * the function caller runs each tool into memory and calls chat again with the current context as
 * parent, so tool rounds nest until a reply no longer finishes with tool calls.
 */
package kd.ai.mindstack.model.chat;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import kd.ai.mindstack.agent.engine.AgentCallContext;
import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.memory.Memory;
import kd.ai.mindstack.agent.observation.AgentObservation;
import kd.ai.mindstack.agent.pipeline.ChatPipeline;
import kd.ai.mindstack.agent.pipeline.ChatPipelineRequestContext;
import kd.ai.mindstack.agent.pipeline.ChatPipelineResponseContext;
import kd.ai.mindstack.agent.tool.ToolCall;
import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.AbstractAIMessage;
import kd.ai.mindstack.data.message.FinishReason;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.data.message.TokenUsage;
import kd.ai.mindstack.exception.ChatException;
import kd.ai.mindstack.model.chat.request.ToolChoice;
import kd.ai.mindstack.model.chat.response.ChatResponse;
import kd.ai.mindstack.model.chat.response.HttpResponse;
import kd.ai.mindstack.observation.ObservationContext;
import kd.ai.mindstack.observation.ObservationStopHandle;
import kd.ai.mindstack.utils.AgentUtil;
import kd.ai.mindstack.utils.EndpointUtil;
import kd.ai.mindstack.utils.ExceptionUtil;
import kd.ai.mindstack.utils.JsonUtil;
import kd.ai.mindstack.utils.StringUtil;
import kd.ai.mindstack.utils.Tuple;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for chat model implementations.
 *
 */
@SuppressWarnings({"StatementWithEmptyBody", "ConstantConditions", "CodeBlock2Expr"})
abstract class BaseChatModel extends AbstractChatModel {

    /**
     * Constructor with model attributes.
     *
     * @param modelAttributes configuration attributes for this model
     */
    BaseChatModel(Map<String, Object> modelAttributes) {
        // Subclasses pass their attributes straight up; the model and logger fields used below are
        // inherited, not declared here.
        super(modelAttributes);
    }

    /**
     * Sends a chat request to the model API.
     *
     * @param messages messages to send to the model
     * @param context  agent context for unified resource access
     * @return ChatResponse containing the AI's message and metadata
     */
    @Override
    public final ChatResponse<AIMessage> chat(List<Message> messages, AgentContext context) {
        // The public entry is always a top-level request: null tool calls make isToolCallRequest
        // false, and a null parent makes the parent id the agent call id.
        return chat(null, null, messages, context);
    }

    /**
     * Internal implementation of chat request handling.
     *
     * @param currentToolCalls list of current tool calls (if any)
     * @param parentCC         parent internal chat context (for tool call chains)
     * @param messages         list of messages in the conversation
     * @param context          agent context for unified resource access
     * @return ChatResponse containing the AI's response
     */
    private ChatResponse<AIMessage> chat(@Nullable List<ToolCall> currentToolCalls,
                                         @Nullable InternalChatContext parentCC, @Nonnull List<Message> messages,
                                         @Nonnull AgentContext context) {
        // Each call gets a fresh context, including every recursive tool round, so each round has
        // its own request id, tool-call slot and function caller; rounds are linked only through
        // parentId.
        InternalChatContext cc = new InternalChatContext();
        cc.context = context;
        cc.messages = messages;
        // The current call context read here supplies the endpoint, agent call id and agent name
        // used below.
        cc.agentCallContext = AgentCallContext.get();

        // Determine if tool call
        cc.isToolCallRequest = (currentToolCalls != null);
        if (cc.isToolCallRequest) {
            // The tool-call list is wrapped read-only because it is handed to every pipeline
            // through the request and response contexts.
            cc.currentToolCalls = Collections.unmodifiableList(currentToolCalls);
        }

        // Resolve endpoint
        if (cc.isToolCallRequest) {
            // Tool rounds take their endpoint from the tool calls themselves rather than from the
            // agent call context.
            cc.endpoint = EndpointUtil.getEndpoint(currentToolCalls);
        } else {
            cc.endpoint = cc.agentCallContext.getEndpoint();
        }

        // Generate request ID
        cc.requestId = DefaultConfiguration.get().genLongId();
        // Links nested rounds into a chain: a first request points at the agent call id, and a
        // tool round points at the request id of the round that issued the tools. For example,
        // agent call A gives request R1 with parent A, and its tool round R2 has parent R1.
        cc.parentId = (parentCC != null) ? parentCC.requestId : cc.agentCallContext.getAgentCallId();

        // Resolve model options
        cc.modelOptions = context.getRuntimeModelOptions();

        // Initialize request/response context attributes
        cc.reqResCtxAttrs = new ConcurrentHashMap<>();
        // Every value put into this ConcurrentHashMap must be non-null, because that map throws a
        // NullPointerException for null keys or values.
        cc.reqResCtxAttrs.put("sessionId", cc.context.getSession().getSessionId());
        cc.reqResCtxAttrs.put("requestId", cc.requestId);
        cc.reqResCtxAttrs.put("parentId", cc.parentId);
        cc.reqResCtxAttrs.put("agentCallId", cc.agentCallContext.getAgentCallId());
        cc.reqResCtxAttrs.put("isToolCall", cc.isToolCallRequest);
        cc.reqResCtxAttrs.put("endpoint", cc.endpoint);
        cc.reqResCtxAttrs.put("model", model);
        // The map is copied into a HashMap and wrapped unmodifiable, so pipelines and observations
        // that share it cannot change it.
        cc.reqResCtxAttrs = Collections.unmodifiableMap(new HashMap<>(cc.reqResCtxAttrs));

        // Initialize tool calls storage
        cc.toolCalls = new AtomicReference<>();

        // Create function caller
        cc.functionCaller = createFunctionCaller(context, cc);

        // Generate with observation
        AtomicReference<ObservationStopHandle> observationStopHandle = new AtomicReference<>();
        // The observation is stopped by hand through the shared handle. generate stops it right
        // after a whole reply is parsed, or, for a stream, only once the stream has been fully
        // consumed.
        return AgentObservation.chatModelRequest(cc.endpoint, cc.reqResCtxAttrs).observeManualStop(oc -> {
            return generate(observationStopHandle, oc, cc);
        }, observationStopHandle);
    }

    /**
     * Generates a response from the AI model.
     *
     * @param observationStopHandle observation stop handle
     * @param oc                    observation context
     * @param cc                    internal chat context
     * @return ChatResponse containing the AI's response
     */
    private ChatResponse<AIMessage> generate(AtomicReference<ObservationStopHandle> observationStopHandle,
                                             ObservationContext oc, InternalChatContext cc) {
        // Build request body
        Map<String, Object> requestBody = buildRequestBody(cc.messages, cc.modelOptions, cc.context);
        // Request pipelines run in list order, each receiving the body the previous one returned.
        requestBody = onRequest(requestBody, cc);
        String requestString = JsonUtil.toJSONString(requestBody);

        try {
            // Execute request
            HttpResponse response = request(requestString, cc.modelOptions);
            // The mode is chosen by the reply's Content-Type, not by the stream option. Any value
            // containing text/event-stream is streamed; everything else, including a missing
            // header, is read whole.
            String contentType = response.header("Content-Type");

            if (contentType != null && contentType.contains("text/event-stream")) {
                // Streaming response
                cc.streamChatModelUsage = new StreamChatModelUsage();
                // The thinking state starts at BEFORE and is advanced chunk by chunk inside
                // parseStreamResponse; these references let the lambdas below share state across
                // chunks.
                AtomicReference<ThinkingStatus> thinkingStatus = new AtomicReference<>(ThinkingStatus.BEFORE);
                AtomicReference<AIMessage> firstMessage = new AtomicReference<>();
                // Starts null and is set on every parsed chunk; the line consumer reads it to tell
                // pipelines whether the stream has finished.
                AtomicReference<Boolean> finished = new AtomicReference<>();

                Function<String, String> streamChunkConsumer = data -> {
                    // Strips the SSE prefix plus one optional space: "data: {...}" loses six
                    // characters and "data:{...}" loses five. Text without the prefix is parsed as
                    // it is, and a data line without payload adds nothing.
                    if (data.startsWith(ChatConst.THUNK_DATA_PREFIX)) {
                        data = data.substring(
                                (data.length() > ChatConst.THUNK_DATA_PREFIX_LEN && data.charAt(ChatConst.THUNK_DATA_PREFIX_LEN) == ' ') ? (ChatConst.THUNK_DATA_PREFIX_LEN
                                                                                         + 1)
                                :
                                ChatConst.THUNK_DATA_PREFIX_LEN);
                        if (StringUtil.isNullOrBlank(data)) {
                            return null;
                        }
                    }
                    // Only the chunk's text goes back into the stream; usage and finish reason are
                    // kept in cc.streamChatModelUsage.
                    return parseStreamResponse(data, thinkingStatus, finished, cc, oc).content().getText();
                };

                Function<String, String> streamLineConsumer = line -> {
                    // Each assembled line of streamed text goes through the LINE pipelines
                    // together with the current chunk count, finished flag, finish reason and
                    // usage.
                    return onResponse(ProcessResponseContentPipelineType.LINE, line, true,
                            cc.streamChatModelUsage.chunks().get(), false, finished.get().booleanValue(),
                            cc.streamChatModelUsage.getFinishReason(), cc.streamChatModelUsage.getTokenUsage(), cc);
                };

                Consumer<String> streamConsumedConsumer = text -> {
                    if (!cc.isToolCallRequest) {
                        // Tool rounds skip this step, so only the top-level streamed message is
                        // added to memory, and only once it has been fully consumed.
                        cc.context.getMemory().add(firstMessage.get());
                    }
                    oc.setTag("usage", cc.streamChatModelUsage.getTokenUsage());
                    oc.setTag("thunks", cc.streamChatModelUsage.chunks().get());
                    oc.setTag("finishReason", cc.streamChatModelUsage.getFinishReason());
                    // The streamed observation ends here rather than when generate returns, so its
                    // tags carry the final usage, chunk count and finish reason.
                    observationStopHandle.get().stop();
                };

                AIMessage am =
                        AIMessage.fromStream(response.stream(), streamChunkConsumer, streamLineConsumer).onStreamConsumed(
                                streamConsumedConsumer);
                // The consumed callback reads this reference, so the message has to be stored here
                // before the stream is consumed.
                firstMessage.set(am);
                return new ChatResponse<>(am);
            } else {
                // Non-streaming response
                String responseText = response.text();
                // The response is closed here only on the non-streaming path; the streaming path
                // hands response.stream() to the message instead.
                response.close();
                ChatResponse<AIMessage> ret = parseNonStreamResponse(responseText, cc, oc);
                observationStopHandle.get().stop();
                return ret;
            }
        } catch (Throwable e) {
            // Any failure, checked or unchecked, from the request or the parsing leaves as an
            // unchecked exception.
            throw ExceptionUtil.wrapAsRuntimeException(e);
        }
    }

    /**
     * Parses the streaming response.
     *
     * @param responseText   response text
     * @param thinkingStatus thinking status reference
     * @param finished       finished flag reference
     * @param cc             internal chat context
     * @param oc             observation context
     * @return ChatResponse containing the AI's response
     */
    private ChatResponse<AIMessage> parseStreamResponse(String responseText,
                                                        AtomicReference<ThinkingStatus> thinkingStatus,
                                                        AtomicReference<Boolean> finished, InternalChatContext cc,
                                                        ObservationContext oc) {
        if (logger.isDebugEnabled()) {
            logger.debug("Parsing stream response. Model: {}, RequestId: {}, ResponseText: {}", model, cc.requestId,
                    responseText);
        }
        // A call context is set up from cc's saved one for the time this chunk is parsed and
        // closed in the finally block. Tool calls and pipelines run during parsing therefore see
        // the same agent name, endpoint and memory id.
        AgentCallContext streamConsumerCC =
                AgentCallContext.setup(
                        cc.agentCallContext.getAgentName(),
                        cc.agentCallContext.getEndpoint(),
                        cc.agentCallContext.getMemoryId(),
                        cc.agentCallContext.getContext()
                );
        // Error raised while parsing; a failure on close is added to it as suppressed
        Throwable primaryError = null;
        try {
            // Every chunk is counted, including done and keep-alive ones, so the chunk index
            // passed to pipelines is 1 for the first chunk.
            cc.streamChatModelUsage.chunks().incrementAndGet();
            boolean isResponseDone = isResponseDone(responseText);
            boolean isResponseKeepAlive = (!isResponseDone && isResponseKeepAlive(responseText));
            // A chunk counts as finished when it is the done marker, or when a non-keep-alive
            // chunk's raw text contains "finish_reason":" with a quote opening a string value. A
            // null finish_reason does not match.
            boolean isFinished = (isResponseDone || (!isResponseKeepAlive && responseText.contains("\"finish_reason\":"
                    + "\"")));
            finished.set(isFinished);
            // RAW pipelines see every chunk; ignoredChunk is set for done and keep-alive chunks so
            // pipelines can tell them apart.
            responseText = onResponse(ProcessResponseContentPipelineType.RAW, responseText, true,
                    cc.streamChatModelUsage.chunks().get(), isResponseDone || isResponseKeepAlive, isFinished,
                    cc.streamChatModelUsage.getFinishReason(), cc.streamChatModelUsage.getTokenUsage(), cc);

            if (isResponseDone) {
                // Done and keep-alive chunks return empty text without being parsed as JSON, and
                // only the done marker reports STOP.
                return new ChatResponse<>(AIMessage.fromText(""), null, FinishReason.STOP);
            }
            if (isResponseKeepAlive) {
                return new ChatResponse<>(AIMessage.fromText(""), null, null);
            }

            JSONObject jsonObject = JsonUtil.parseObject(responseText);
            ChatException chatException = getError(jsonObject);
            if (chatException != null) {
                // An error object in the stream aborts parsing of this chunk; the finally block
                // still closes the call context.
                throw chatException;
            }

            TokenUsage tokenUsage = getTokenUsage(jsonObject);
            if (tokenUsage != null) {
                cc.streamChatModelUsage.setTokenUsage(tokenUsage);
            }

            String result = null;
            // Non-null only when this chunk yields tool calls; it decides both the thinking
            // transition and whether content is read.
            List<ToolCall> toolCalls = getToolCalls(cc.toolCalls.get(), jsonObject, true);

            boolean contentConsumed = false;
            ThinkingStatus currentStatus = thinkingStatus.get();

            // Reasoning is wrapped in think tags across chunks. BEFORE opens the tag on the first
            // reasoning text, THINKING passes reasoning through, and the first tool call or
            // content closes the tag and moves to DONE. For example, chunks with reasoning "a",
            // reasoning "b" and content "c" yield "<think>\na", "b" and "\n</think>\n\nc".
            if (currentStatus == ThinkingStatus.BEFORE) {
                String reasoning = getReasoningContent(jsonObject, true);
                if (reasoning != null && !reasoning.isEmpty()) {
                    result = ChatConst.THINK_TAG_BEGIN + "\n" + reasoning;
                    thinkingStatus.set(ThinkingStatus.THINKING);
                    contentConsumed = true;
                }
            } else if (currentStatus == ThinkingStatus.THINKING) {
                if (toolCalls != null) {
                    result = "\n" + ChatConst.THINK_TAG_END + "\n\n";
                    thinkingStatus.set(ThinkingStatus.DONE);
                    contentConsumed = true;
                } else {
                    String reasoning = getReasoningContent(jsonObject, true);
                    if (reasoning != null && !reasoning.isEmpty()) {
                        result = reasoning;
                        contentConsumed = true;
                    }
                }
            }

            // Content is not read from a chunk that already yielded reasoning or that carries tool
            // calls.
            if (!contentConsumed && toolCalls == null) {
                String content = getContent(jsonObject, true);
                if (content != null && !content.isEmpty()) {
                    if (currentStatus != ThinkingStatus.DONE) {
                        if (currentStatus == ThinkingStatus.THINKING) {
                            result = "\n" + ChatConst.THINK_TAG_END + "\n\n" + content;
                        } else {
                            result = content;
                        }
                        thinkingStatus.set(ThinkingStatus.DONE);
                    } else {
                        result = content;
                    }
                }
            }

            // A chunk with nothing to emit yields empty text instead of null, because the chunk
            // consumer calls getText on it.
            if (result == null) {
                result = "";
            }
            // Finish reason and usage are sticky: once set in cc.streamChatModelUsage they stay,
            // and every later chunk's response reports them.
            FinishReason finishReason = getFinishReason(jsonObject);
            if (finishReason != null) {
                cc.streamChatModelUsage.setFinishReason(finishReason);
            }
            ChatResponse<AIMessage> response = new ChatResponse<>(AIMessage.fromText(result),
                    cc.streamChatModelUsage.getTokenUsage(), cc.streamChatModelUsage.getFinishReason());
            if (toolCalls != null) {
                cc.toolCalls.set(toolCalls);
            }
            // With tool choice NONE, a tool-call finish is returned as plain text and no tool
            // runs.
            if (finishReason == FinishReason.TOOL_CALLS && cc.context.getToolService().getToolChoice() != ToolChoice.NONE) {
                ((AbstractAIMessage) response.content()).setToolCalls(cc.toolCalls.get());
                // The assistant message with its tool calls is stored before the tools run, so the
                // recursive round sees it in memory ahead of the tool results.
                cc.context.getMemory().add(response.content());
                ChatResponse<AIMessage> toolCallResponse = cc.functionCaller.apply(cc.toolCalls.get());
                // The nested round's whole text, merged after the tool names, becomes this chunk's
                // text; usage and finish reason still come from this stream.
                result = mergeMessage(null, toolCallResponse.content().getText(), cc.toolCalls.get());
                response =
                        new ChatResponse<>(AIMessage.fromText(result), cc.streamChatModelUsage.getTokenUsage(),
                                cc.streamChatModelUsage.getFinishReason());
            }
            return response;
        } catch (Throwable e) {
            primaryError = e;
            throw e;
        } finally {
            if (streamConsumerCC != null) {
                // If parsing failed, a failure on close is attached as suppressed so the parse
                // error stays the one thrown; otherwise a close failure propagates by itself.
                if (primaryError != null) {
                    try {
                        streamConsumerCC.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    streamConsumerCC.close();
                }
            }
        }
    }

    /**
     * Parses the non-streaming response.
     *
     * @param responseText response text
     * @param cc           internal chat context
     * @param oc           observation context
     * @return ChatResponse containing the AI's response
     */
    private ChatResponse<AIMessage> parseNonStreamResponse(String responseText, InternalChatContext cc,
                                                           ObservationContext oc) {
        if (logger.isDebugEnabled()) {
            logger.debug("Parsing non-stream response. Model: {}, RequestId: {}, ResponseText: {}", model, cc.requestId,
                    responseText);
        }

        // Usage and finish reason are read from the raw reply first so the RAW pipelines receive
        // them; they are read again only if a pipeline changed the text.
        JSONObject jsonObject = JsonUtil.parseObject(responseText);
        TokenUsage tokenUsage = getTokenUsage(jsonObject);
        FinishReason finishReason = getFinishReason(jsonObject);

        // Apply response pipeline
        String pipedResponseText = onResponse(ProcessResponseContentPipelineType.RAW, responseText, false, 0, false,
                true, finishReason, tokenUsage, cc);
        // Parsing again only when the text changed keeps the usual case to a single parse.
        if (!responseText.equals(pipedResponseText)) {
            responseText = pipedResponseText;
            jsonObject = JsonUtil.parseObject(responseText);
            tokenUsage = getTokenUsage(jsonObject);
            finishReason = getFinishReason(jsonObject);
        }

        // Errors are checked after the RAW pipelines, so a pipeline can change or strip an error
        // object.
        ChatException chatException = getError(jsonObject);
        if (chatException != null) {
            throw chatException;
        }

        if (tokenUsage != null) {
            oc.setTag("usage", tokenUsage);
        }

        String reasoning = getReasoningContent(jsonObject, false);
        String content = getContent(jsonObject, false);
        // Reasoning and content become one string. Reasoning "r" with content "c" gives
        // "<think>\nr\n</think>\n\nc", reasoning alone gives just the tagged reasoning, and no
        // reasoning gives the content, which may be null.
        String result = reasoning;
        if (result == null) {
            result = content;
        } else {
            result = ChatConst.THINK_TAG_CONTENT_BEGIN + result + ChatConst.THINK_TAG_CONTENT_END
                    + (content != null ? content : "");
        }
        if (finishReason != null) {
            oc.setTag("finishReason", finishReason);
        }
        // The slot is replaced with whatever getToolCalls returns for this whole reply.
        cc.toolCalls.set(getToolCalls(cc.toolCalls.get(), jsonObject, false));

        ChatResponse<AIMessage> response;

        // Tools run only for a TOOL_CALLS finish while tool choice is not NONE; otherwise the
        // reply text goes through the LINE pipelines and is returned.
        if (finishReason == FinishReason.TOOL_CALLS && cc.context.getToolService().getToolChoice() != ToolChoice.NONE) {
            response = new ChatResponse<>(AIMessage.fromText(result), tokenUsage, finishReason);
            ((AbstractAIMessage) response.content()).setToolCalls(cc.toolCalls.get());
            // The message is stored before the tools run, so the nested round's memory window
            // shows the assistant's tool request ahead of the results.
            cc.context.getMemory().add(response.content());
            ChatResponse<AIMessage> toolCallResponse = cc.functionCaller.apply(cc.toolCalls.get());
            String finallyText = mergeMessage(result, toolCallResponse.content().getText(), cc.toolCalls.get());
            // LINE pipelines run once over the merged text of this round and the nested round.
            finallyText = onResponse(ProcessResponseContentPipelineType.LINE, finallyText, false, 0, false, true,
                    finishReason, tokenUsage, cc);
            // The usage returned here is the nested round's, not this request's own.
            response = new ChatResponse<>(AIMessage.fromText(finallyText), toolCallResponse.tokenUsage(), finishReason);
        } else {
            result = onResponse(ProcessResponseContentPipelineType.LINE, result, false, 0, false, true, finishReason,
                    tokenUsage, cc);
            response = new ChatResponse<>(AIMessage.fromText(result), tokenUsage, finishReason);
        }

        return response;
    }

    /**
     * Applies request pipeline.
     *
     * @param requestBody request body map
     * @param cc          internal chat context
     * @return modified request body map
     */
    private Map<String, Object> onRequest(Map<String, Object> requestBody, InternalChatContext cc) {
        List<ChatPipeline> pipelines = cc.context.getPipelines();
        if (pipelines.isEmpty()) {
            return requestBody;
        }
        // A single request context serves every pipeline, so all of them see the same agent name,
        // tool calls and attributes.
        ChatPipelineRequestContext pipelineRequestContext =
                new ChatPipelineRequestContext(cc.agentCallContext.getAgentName(), cc.currentToolCalls,
                        cc.reqResCtxAttrs);
        for (ChatPipeline pipeline : pipelines) {
            requestBody = pipeline.onRequest(requestBody, pipelineRequestContext);
        }
        return requestBody;
    }

    /**
     * Applies response pipeline.
     *
     * @param type          pipeline type
     * @param responseText  response text
     * @param stream        whether this is a streaming response
     * @param chunkIndex    chunk index
     * @param ignoredChunk  whether to ignore this chunk
     * @param finished      whether finished
     * @param finishReason  finish reason
     * @param tokenUsage    token usage
     * @param cc            internal chat context
     * @return processed response text
     */
    private String onResponse(@Nonnull ProcessResponseContentPipelineType type,
                              String responseText, boolean stream, int chunkIndex,
                              boolean ignoredChunk, boolean finished, FinishReason finishReason, TokenUsage tokenUsage,
                              InternalChatContext cc) {
        // Response pipelines run from last to first, the reverse of onRequest, so the first
        // pipeline is the first to touch the request and the last to touch the response.
        List<ChatPipeline> pipelines = cc.context.getPipelines();
        if (pipelines.isEmpty()) {
            return responseText;
        }

        ChatPipelineResponseContext pipelineResponseContext = new ChatPipelineResponseContext(cc.agentCallContext.getAgentName(),
                cc.currentToolCalls, chunkIndex, ignoredChunk, stream, finished, finishReason, tokenUsage,
                cc.reqResCtxAttrs);

        switch (type) {
            case RAW: {
                // RAW passes a single chunk, or the whole reply body, through every pipeline's
                // onResponseChunk.
                for (int i = pipelines.size() - 1; i >= 0; i--) {
                    ChatPipeline pipeline = pipelines.get(i);
                    responseText = pipeline.onResponseChunk(responseText, pipelineResponseContext);
                }
                break;
            }
            case LINE: {
                // Streamed text already arrives one line per call, so it goes through the
                // pipelines as a single string.
                if (stream) {
                    for (int i = pipelines.size() - 1; i >= 0; i--) {
                        ChatPipeline pipeline = pipelines.get(i);
                        responseText = pipeline.onResponseLine(responseText, pipelineResponseContext);
                    }
                    break;
                }
                // Whole replies are split into lines, each line passes through every pipeline, and
                // the results are joined with '\n'. With one pipeline that upper-cases, "a\nb"
                // becomes "A\nB". The 32 extra characters only set the starting capacity. A null
                // reply, with neither reasoning nor content, stays null.
                if (responseText == null) {
                    break;
                }
                StringBuilder pipedLines = new StringBuilder(responseText.length() + 32);
                String[] lines = StringUtil.splitByLine(responseText);
                final int from = (pipelines.size() - 1);
                for (String line : lines) {
                    for (int i = from; i >= 0; i--) {
                        ChatPipeline pipeline = pipelines.get(i);
                        line = pipeline.onResponseLine(line, pipelineResponseContext);
                    }
                    if (pipedLines.length() > 0) {
                        pipedLines.append('\n');
                    }
                    pipedLines.append(line);
                }
                responseText = pipedLines.toString();
                break;
            }
        }

        return responseText;
    }

    /**
     * Merges message text and tool call text.
     *
     * @param text         original text
     * @param toolCallText tool call text
     * @param toolCalls    list of tool calls
     * @return merged text
     */
    private String mergeMessage(@Nullable String text, @Nullable String toolCallText,
                                @Nonnull List<ToolCall> toolCalls) {
        // Tool names are joined with commas, for example "search,calc", and are placed directly
        // after "[ToolCall] ".
        String toolNames = toolCalls.stream().map(ToolCall::getName).collect(Collectors.joining(","));
        // Both texts are split into a thinking part and a content part, and each part may be null.
        Tuple<String, String> main = AgentUtil.splitThinkingAndContent(text);
        Tuple<String, String> tool = AgentUtil.splitThinkingAndContent(toolCallText);
        String mainThinking = main.getKey();
        String toolThinking = tool.getKey();
        String thinking;
        // When only the main text has thinking, it is kept as is. When only the tool text has it,
        // the result is "[ToolCall] " plus the names plus the tool thinking. When both have it,
        // they are joined with '\n'. For example, main "m", tool "t" and names "calc" give
        // "m\n[ToolCall] calct".
        if (mainThinking == null) {
            if (toolThinking == null) {
                thinking = null;
            } else {
                thinking = "[ToolCall] " + toolNames + toolThinking;
            }
        } else if (toolThinking == null) {
            thinking = mainThinking;
        } else {
            thinking = mainThinking + '\n' + "[ToolCall] " + toolNames + toolThinking;
        }
        String mainContent = main.getValue();
        String toolContent = tool.getValue();
        String content;
        // Content is the main content, the tool content, or both joined by '\n'.
        if (mainContent == null) {
            content = toolContent;
        } else {
            content = mainContent;
            if (toolContent != null) {
                content += '\n' + toolContent;
            }
        }
        String ret;
        // Any thinking is trimmed and wrapped in think tags, followed by the content; with neither
        // thinking nor content the result is null.
        if (thinking == null) {
            ret = content;
        } else {
            ret = ChatConst.THINK_TAG_CONTENT_BEGIN + StringUtil.trimWhitespaceAndNewlines(thinking) + ChatConst.THINK_TAG_CONTENT_END;
            if (content != null) {
                ret += content;
            }
        }
        return ret;
    }

    /**
     * Creates a function that executes tool calls.
     *
     * @param context agent context
     * @param cc      internal chat context
     * @return function that executes tool calls
     */
    @NotNull
    private Function<List<ToolCall>, ChatResponse<AIMessage>> createFunctionCaller(AgentContext context,
                                                                                   InternalChatContext cc) {
        // The caller runs each tool in list order under an observation named after it, adds each
        // result to memory, and then asks the model again with the memory window. cc is passed as
        // parent, so the new round's parentId is this request's id.
        return (toolCalls) -> {
            Memory memory = context.getMemory();
            for (ToolCall toolCall : toolCalls) {
                AgentObservation.toolCallInvoke(toolCall.getName(), cc.reqResCtxAttrs).observe(() -> {
                    memory.add(toolCall.call(context));
                });
            }
            // If the nested reply also ends with tool calls, that round builds its own caller and
            // recurses once more.
            return chat(toolCalls, cc, memory.getWindow(), context);
        };
    }

}
