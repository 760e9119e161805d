/*
 * Sends chat requests to a JSON chat endpoint at baseUrl and reads the replies back.
 * buildRequestBody turns the message history and options into a map: options overlaid by model
 * attributes, then messages, then tools. request posts the body string with OkHttp through
 * RetryUtils. The get* methods pick content, reasoning, usage, finish reason and tool calls out of
 * each parsed response or stream chunk, reading choices[0].delta when streaming and
 * choices[0].message otherwise. getToolCalls builds up one list across stream chunks, and the
 * schema JSON it keeps on each ToolCall is what buildRequestBody later sends back as tool_calls.
 */
package kd.ai.mindstack.model.chat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.ai.mindstack.agent.engine.AgentCallContext;
import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.tool.ToolCall;
import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.data.message.AbstractAIMessage;
import kd.ai.mindstack.data.message.FinishReason;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.data.message.MessageType;
import kd.ai.mindstack.data.message.StreamingAIMessage;
import kd.ai.mindstack.data.message.TokenUsage;
import kd.ai.mindstack.data.message.ToolMessage;
import kd.ai.mindstack.exception.ChatException;
import kd.ai.mindstack.model.ModelFeature;
import kd.ai.mindstack.model.chat.response.HttpResponse;
import kd.ai.mindstack.model.chat.response.OKHttpResponse;
import kd.ai.mindstack.utils.AgentUtil;
import kd.ai.mindstack.utils.ExceptionUtil;
import kd.ai.mindstack.utils.ObjectUtil;
import kd.ai.mindstack.utils.RetryUtils;
import kd.ai.mindstack.utils.StringUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.lang.StringUtils;

public class DefaultChatModel extends BaseChatModel {

    public DefaultChatModel(Map<String, Object> attributes) {
        super(attributes);
    }

    /**
     * Fills in defaults on the caller's header map, which it mutates, then copies every entry onto
     * the builder. Content-Type becomes application/json and Authorization becomes "Bearer " plus
     * apiKey only when the caller has not set them, and Authorization is skipped when apiKey is
     * empty. The map must therefore be modifiable, which is why request passes a fresh HashMap.
     */
    public Request buildRequest(Request.Builder builder, Map<String, String> header, String requestBody) {

        // 设置默认 Content-Type，如果没有被覆盖
        if (!header.containsKey("Content-Type")) {
            header.put("Content-Type", "application/json");
        }

        // 只在非空且未设置时设置 Authorization
        if (!StringUtil.isEmpty(apiKey) && !header.containsKey("Authorization")) {
            header.put("Authorization", "Bearer " + apiKey);
        }

        // 添加所有 header
        for (Map.Entry<String, String> item : header.entrySet()) {
            builder.addHeader(item.getKey(), item.getValue());
        }

        return builder.build();
    }

    @Override
    public boolean hasFeature(ModelFeature feature) {
        // TOOL and THINKING count as supported unless attributes holds a key equal to the
        // feature's enum name; for example, no "TOOL" key gives true. When the key exists, or for
        // any other feature, the base class decides.
        if (feature == ModelFeature.TOOL || feature == ModelFeature.THINKING) {
            if (!this.attributes.containsKey(feature.name())) {
                return true;//默认支持
            }
        }
        return super.hasFeature(feature);
    }

    @Override
    protected HttpResponse request(String requestBody, ChatOptions chatOptions) throws IOException {

        // The timeout is in milliseconds and applies only to reads; a null option falls back to
        // ChatOptions.DEFAULT_TIMEOUT.
        Long timeout = ObjectUtil.getOrDefault(chatOptions.getTimeout(), ChatOptions.DEFAULT_TIMEOUT);
        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, requestBody);

        // A new client is built on every call so that each request gets its own read timeout.
        OkHttpClient httpClient = new OkHttpClient().newBuilder()
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .build();

        // The header map is copied because getHeader can be an unmodifiable view
        // (DefaultChatOptions returns one), and buildRequest adds Content-Type and Authorization
        // to the map it receives.
        Map<String, String> header = new HashMap<>(chatOptions.getHeader());

        Request.Builder builder = new Request.Builder()
                .url(baseUrl)
                .method("POST", body);
        Request request = buildRequest(builder, header, requestBody);

        try {
            // The same prepared Request is executed for each attempt passed to RetryUtils.retry,
            // together with 3, 2000L and RuntimeException.class. Whatever escapes is rethrown as
            // the exception that ExceptionUtil.wrapAsRuntimeException returns.
            return RetryUtils.retry(() -> new OKHttpResponse(httpClient.newCall(request).execute())
                    , 3, 2000L, RuntimeException.class);
        } catch (Exception e) {
            throw ExceptionUtil.wrapAsRuntimeException(e);
        }
    }

    @Override
    protected Map<String, Object> buildRequestBody(List<Message> messages, ChatOptions chatOptions, AgentContext context) {

        // The map starts from the merged options, which come in a sorted TreeMap. The
        // LinkedHashMap keeps that key order and appends messages, tools and tool_choice after
        // them.
        Map<String, Object> ret = new LinkedHashMap<>(buildChatOptions(chatOptions));

        messages = new ArrayList<>(messages);//防止 messages 不可修改

        // This must run before the mapping loop so that tool exchanges from earlier turns are
        // never serialized.
        removeToolCallMessageBeforeLastUser(messages);

        List<Map<String, Object>> msgItemList = new ArrayList<>(messages.size());
        for (Message message : messages) {
            MessageType type = message.getType();
            switch (type) {
                case SYSTEM:
                case USER:
                    msgItemList.add(createMessageMap(type.getValue(), message.getText()));
                    break;
                case AI:
                    List<ToolCall> toolCalls = ((AbstractAIMessage) message).getToolCalls();

                    // 流式时，如果返回了 tool_call ，那么加载完毕后，取loadedText
                    String text;
                    if (toolCalls != null && !toolCalls.isEmpty() && (message instanceof StreamingAIMessage)) {
                        text = ((StreamingAIMessage) message).getLoadedText();
                    } else {
                        text = message.getText();
                    }

                    Map<String, Object> messageMap = createMessageMap(type.getValue(), text);

                    // Sends back each call's stored schema JSON, whose arguments getToolCalls has
                    // concatenated across stream chunks, so the model gets the calls in the shape
                    // it sent them.
                    if (toolCalls != null && !toolCalls.isEmpty()) {
                        messageMap.put("tool_calls", toolCalls.stream()
                                .map(ToolCall::getToolCallSchema)
                                .collect(Collectors.toList())
                        );
                    }
                    msgItemList.add(messageMap);
                    break;
                case TOOL:
                    // tool_call_id links this result to the matching call in an earlier AI
                    // message.
                    ToolMessage tm = (ToolMessage) message;
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put("role", "tool");
                    map.put("tool_call_id", tm.getToolCallId());
                    map.put("content", tm.getText());
                    msgItemList.add(map);
                    break;
                default:
                    // Any other message type aborts building the whole request body.
                    throw new ChatException("Unsupported message type: " + type);
            }
        }
        ret.put("messages", msgItemList);

        // AgentCallContext.get() and its agent name are used without a null check, so both must be
        // present when a body is built.
        String agentName = AgentCallContext.get().getAgentName();

        List<ToolObject> toolObjectList = context.getToolService()
                .getTools(toolObject -> !agentName.equals(toolObject.getName())); // 不能在工具调用中传递自己

        if (!toolObjectList.isEmpty()) {

            // Tools and tool_choice are sent only when the model has the TOOL feature, which is
            // true by default (see hasFeature). Otherwise the tool list is dropped with a warning.
            if (hasFeature(ModelFeature.TOOL)) {
                String choice = context.getToolService().getToolChoice().getValue();

                List<Object> functionList = new ArrayList<>(toolObjectList.size());
                for (ToolObject tool : toolObjectList) {
                    Map<String, Object> function = new LinkedHashMap<>();
                    function.put("type", "function");
                    // Each tool becomes {"type":"function","function":<schema map>}.
                    function.put("function", tool.getToolSpec().genFunctionSchemaMap());
                    functionList.add(function);
                }
                ret.put("tools", functionList);
                ret.put("tool_choice", choice);
            } else {
                logger.warn("The chat model \"{}\" does not support the tool feature and will not request tool calls. ", this.model);
            }
        }

        return ret;
    }

    /**
     * Drops tool traffic from earlier turns: every TOOL message, and every AI message whose tool
     * call list is non-null (even an empty one), that sits before the last USER message. Messages
     * after that USER message, which form the current turn's tool loop, are kept, and with no USER
     * message nothing is removed. Example: [SYSTEM, USER, AI+calls, TOOL, AI, USER, AI+calls,
     * TOOL] has its last USER at 5 and becomes [SYSTEM, USER, AI, USER, AI+calls, TOOL].
     */
    private void removeToolCallMessageBeforeLastUser(List<Message> messages) {
        // 逆序查找最后一个 USER 的位置
        int lastUserIndex = -1;
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).getType() == MessageType.USER) {
                lastUserIndex = i;
                break;
            }
        }

        if (lastUserIndex == -1) {
            return;
        }

        Iterator<Message> iterator = messages.listIterator(0);

        // 只遍历 lastUserIndex 之前的元素
        for (int index = 0; iterator.hasNext() && index < lastUserIndex; index++) {
            Message msg = iterator.next();
            if ( msg.getType() == MessageType.TOOL ||
                    (msg.getType() == MessageType.AI
                            && ((AbstractAIMessage) msg).getToolCalls() != null)) {
                iterator.remove();
            }
        }
    }

    @Override
    protected Map<String, Object> buildChatOptions(ChatOptions chatOptions) {
        // The TreeMap sorts keys, and attributes overwrite option values under the same key. For
        // example, body temperature 0.2 and attribute temperature 0.7 send 0.7.
        Map<String, Object> paramsMap = new TreeMap<>(chatOptions.getBody());
        paramsMap.putAll(this.attributes);// attributes 的优先级最高
        return paramsMap;
    }

    private Map<String, Object> createMessageMap(String role, String content) {

        Map<String, Object> map = new LinkedHashMap<>(2);
        map.put("role", role);
        // Only the getValue() part of what AgentUtil.splitThinkingAndContent returns is sent as
        // content, not the raw text.
        map.put("content", AgentUtil.splitThinkingAndContent(content).getValue());
        return map;
    }

    @Override
    protected ChatException getError(JSONObject jsonObject) {
        // 有些不符合规范的模型需要根据返回值的特征决定是否属于异常
        if (jsonObject.get("error_code") != null && jsonObject.get("error_msg") != null) {
            String errorCode = jsonObject.getString("error_code");
            String errorMsg = jsonObject.getString("error_msg");
            // Both fields must be non-null for an error, which reads "msg(error_code=code)". A
            // null return tells the caller that no error was found.
            return new ChatException(errorMsg + "(error_code=" + errorCode + ")");
        }
        return null;
    }

    @Override
    protected String getContent(JSONObject json, boolean stream) {

        // Reads choices[0].delta.content when streaming and choices[0].message.content otherwise.
        // A missing link in that path gives null after logging. An exception while reading, such
        // as a field of the wrong JSON type, is logged, with the JSON shown at debug level, and
        // rethrown as ChatException.
        try {
            JSONArray choices = json.getJSONArray("choices");

            // Handle missing or invalid choices array
            if (choices == null || choices.isEmpty()) {
                logger.warn("Missing or empty 'choices' array in response. Model: {}", model);
                return null;
            }

            JSONObject choice = choices.getJSONObject(0);
            if (choice == null) {
                logger.warn("First choice is null in response. Model: {}", model);
                return null;
            }

            JSONObject messageObj = choice.getJSONObject(stream ? "delta" : "message");
            if (messageObj == null) {
                // Some API responses may not include delta/message object
                if (logger.isDebugEnabled()) {
                    logger.debug("No {} object in choice. Model: {}, Stream: {}",
                            stream ? "delta" : "message", model, stream);
                }
                return null;
            }

            return messageObj.getString("content");

        } catch (Exception e) {
            logger.error("Failed to extract content from response. Model: {}, Stream: {}", model, stream, e);
            logFailedJson(json);
            throw new ChatException("Failed to extract content: " + e.getMessage(), e);
        }
    }

    @Override
    protected String getReasoningContent(JSONObject json, boolean stream) {

        // Follows the same path as getContent but reads reasoning_content. Unlike getContent,
        // every failure here ends in null and never in an exception.
        try {
            JSONArray choices = json.getJSONArray("choices");

            // Return null for missing reasoning content (non-critical field)
            if (choices == null || choices.isEmpty()) {
                return null;
            }

            JSONObject choice = choices.getJSONObject(0);
            if (choice == null) {
                return null;
            }

            JSONObject messageObj = choice.getJSONObject(stream ? "delta" : "message");
            if (messageObj == null) {
                return null;
            }

            return messageObj.getString("reasoning_content");

        } catch (Exception e) {
            // Reasoning content is optional, so we log but don't throw
            logger.warn("Failed to extract reasoning content (optional field). Model: {}, Stream: {}", model, stream);
            logFailedJson(json);
            return null;
        }
    }

    @Override
    protected TokenUsage getTokenUsage(JSONObject jsonObject) {
        TokenUsage tokenUsage = null;
        // Missing usage gives null. getInteger returns null for an absent count, and that null is
        // passed to TokenUsage as is.
        JSONObject jsonUsage = jsonObject.getJSONObject("usage");
        if (jsonUsage != null) {
            tokenUsage = new TokenUsage(
                    jsonUsage.getInteger("prompt_tokens"),
                    jsonUsage.getInteger("completion_tokens"),
                    jsonUsage.getInteger("total_tokens")
            );
        }
        return tokenUsage;
    }

    @Override
    protected FinishReason getFinishReason(JSONObject jsonObject) {
        FinishReason finishReason = null;
        if (jsonObject != null) {
            JSONArray choicesJa = jsonObject.getJSONArray("choices");
            if (choicesJa != null && !choicesJa.isEmpty()) {
                String finish_reason = choicesJa.getJSONObject(0).getString("finish_reason");
                if (finish_reason != null) {
                    // The wire value is upper-cased into a FinishReason constant name, so "stop"
                    // becomes STOP. A value with no matching constant makes valueOf throw
                    // IllegalArgumentException, which this method doesn't catch.
                    finishReason = FinishReason.valueOf(finish_reason.toUpperCase());
                }
            }
        }
        return finishReason;
    }

    @Override
    protected List<ToolCall> getToolCalls(List<ToolCall> toolCalls, JSONObject jsonObject, boolean stream) {
        try {
            JSONArray choices = jsonObject.getJSONArray("choices");

            // Tool calls may not be present in every response
            if (choices == null || choices.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("No choices array for tool calls. Model: {}", model);
                }
                return null;
            }

            JSONObject choice = choices.getJSONObject(0);
            if (choice == null) {
                return null;
            }

            JSONObject messageObj = choice.getJSONObject(stream ? "delta" : "message");
            if (messageObj == null) {
                return null;
            }

            JSONArray jsonArray = messageObj.getJSONArray("tool_calls");
            // When choices, the message object or tool_calls is absent, null is returned rather
            // than the list that was passed in.
            if (jsonArray == null) {
                return null;
            }

            // New calls go into the caller's list when one is given, so a single list accumulates
            // across stream chunks; otherwise a new list is made.
            List<ToolCall> ret = toolCalls == null ? new ArrayList<>(2) : toolCalls;
            int n = jsonArray.size();
            for (int i = 0; i < n; i++) {
                JSONObject item = jsonArray.getJSONObject(i);

                // 类型 default tool_calls[x].type 不一定有，即使存在也不一定是函数类型，因为还有网络搜索等。

                String type = item.getString("type");
                if (type == null) {
                    type = "function";// default
                }
                // The payload is read from the key named by the type, so type "function" reads
                // item.function.
                JSONObject fun = item.getJSONObject(type);
                String name = fun.getString("name");
                String arguments = fun.getString("arguments");

                // A chunk that carries a name starts a new call, and its whole item is kept as the
                // schema so it can be sent back later.
                if (StringUtils.isNotBlank(name)) {
                    ToolCall toolCall = new ToolCall();
                    toolCall.setToolCallSchema(item);//这是拼接参数的依据。

                    toolCall.setId(item.getString("id"));
                    toolCall.setType(type);
                    toolCall.setName(name);
                    toolCall.setArguments(arguments);

                    ret.add(toolCall);
                } else if (toolCalls != null) {//拼接块
                    // A chunk without a name continues an earlier call, and its index picks the
                    // entry in toolCalls, so the n-th started call must sit at position n. Its
                    // arguments fragment is appended both to the ToolCall and to the schema's
                    // arguments; for example, the fragments {"a" and :1} give {"a":1}. Without a
                    // toolCalls list, such chunks are dropped.
                    ToolCall current = toolCalls.get(item.getInteger("index"));
                    //current.arguments 与 function.arguments 始终保持内容一致，不可能会有更新操作。
                    current.setArguments(current.getArguments() == null ? arguments : current.getArguments() + arguments);

                    if (current.getToolCallSchema() != null
                            && current.getToolCallSchema().containsKey(type)
                            && current.getToolCallSchema().getJSONObject(type).containsKey("arguments")) {
                        String oldArguments = current.getToolCallSchema().getJSONObject(type).getString("arguments");
                        current.getToolCallSchema().getJSONObject(type).put("arguments",
                                oldArguments == null ? arguments : oldArguments + arguments);
                    }
                }
            }
            return ret;

        } catch (Exception e) {
            logger.error("Failed to extract tool calls from response. Model: {}, Stream: {}", model, stream, e);
            logFailedJson(jsonObject);
            // Return null to allow processing to continue without tool calls
            return null;
        }
    }

    @Override
    protected boolean isResponseDone(String responseBody) {
        // Exact match against the stream's end sentinel; any surrounding whitespace or prefix
        // would not match.
        return "[DONE]".equals(responseBody);
    }

    @Override
    protected boolean isResponseKeepAlive(String responseBody) {
        // Exact match for the keep-alive line, which carries no data.
        return ": keep-alive".equals(responseBody);
    }

    /**
     * Log the failed JSON for debugging purposes
     *
     * @param json The JSON that failed to parse
     */
    private void logFailedJson(JSONObject json) {
        if (logger.isDebugEnabled()) {
            logger.debug("Failed JSON: {}", json != null ? json.toJSONString() : "null");
        }
    }

}
