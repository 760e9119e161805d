/*
 * Base for chat model clients. The constructor splits the attribute map into the model name,
 * endpoint, key and a read-only remainder, and subclasses supply the wire-level hooks. A subclass
 * builds the request map from messages, options and agent context, then sends it through request.
 * It reads the JSON reply with the getter hooks for content, reasoning, token usage, finish
 * reason, tool calls and errors. The stream flag and the line checks serve both single replies and
 * replies streamed line by line.
 */
package kd.ai.mindstack.model.chat;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.tool.ToolCall;
import kd.ai.mindstack.data.message.FinishReason;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.data.message.TokenUsage;
import kd.ai.mindstack.exception.ChatException;
import kd.ai.mindstack.model.ModelFeature;
import kd.ai.mindstack.model.chat.response.HttpResponse;
import kd.ai.mindstack.observation.log.Logable;

import okhttp3.MediaType;

public abstract class AbstractChatModel implements ChatModel, Logable {

    public static final String CONTENT_TYPE = "Content-Type";
    /**
     * MIME value for server-sent event streams, for comparison with a response's Content-Type.
     */
    public static final String TEXT_EVENT_STREAM = "text/event-stream";


    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
    // 模型调用地址
    protected final String baseUrl;
    // 模型调用认证
    protected final String apiKey;

    // 模型名称
    protected final String model;
    /**
     * 模型属性设置
     */
    protected final Map<String, Object> attributes;

    // 构建chat 模型
    AbstractChatModel(Map<String, Object> attributes) {
        // attributes must not be null; a missing key leaves the field null, and a value that is
        // not a String fails the cast here.
        this.model = (String) attributes.get("model");// 模型名称
        this.baseUrl = (String) attributes.get("baseUrl");// 不同的模型供应商基础地址可能不同
        this.apiKey = (String) attributes.get("apiKey");// 不同的模型供应商认证key可能不相等

        // Copies the map before removing keys, so the caller's map stays intact; "model" and all
        // other keys remain, and only the endpoint, key and type are dropped.
        Map<String, Object> map = new HashMap<>(attributes);
        map.remove("baseUrl");
        map.remove("apiKey");
        map.remove("type");
        this.attributes = Collections.unmodifiableMap(map);
    }

    @Override
    public boolean hasFeature(ModelFeature feature) {
        // The key is the enum constant name, such as "THINKING", not its lowercase value. A
        // Boolean true or a string "true" in any letter case gives true, while "yes" or an absent
        // key gives false.
        Object b = attributes.get(feature.name());
        return b != null && Boolean.parseBoolean(String.valueOf(b));
    }

    @Override
    public final String getModel() {
        return this.model;
    }

    /**
     * Returns the read-only map built in the constructor, so callers cannot change it.
     */
    public final Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * 执行http请求
     *
     * @param body ChatRequest
     * @return HttpResponse
     * @throws IOException exception
     */
    protected abstract HttpResponse request(String body, ChatOptions options) throws IOException;

    /**
     * 构建对话请求
     *
     * @return json
     */
    protected abstract Map<String, Object> buildRequestBody(List<Message> messages, ChatOptions options,
                                                            AgentContext ctx);

    /**
     * 构建对话参数
     *
     * @return json
     */
    protected abstract Map<String, Object> buildChatOptions(ChatOptions options);

    /**
     * 解析响应的异常信息
     *
     * @param json 响应json
     * @return 异常消息
     */
    protected abstract ChatException getError(final JSONObject json);

    /**
     * 解析响应结果
     *
     * @param json 响应json
     * @return 请求结果
     */
    protected abstract String getContent(final JSONObject json, final boolean stream);

    /**
     * 解析响应思考内容
     *
     * @param json 响应json
     * @return 请求结果
     */
    protected abstract String getReasoningContent(final JSONObject json, final boolean stream);

    /**
     * 解析Token消耗
     *
     * @param json 响应json
     * @return 解析
     */
    protected abstract TokenUsage getTokenUsage(final JSONObject json);

    /**
     * 解析结束原因
     *
     * @param json 响应json
     * @return FinishReason
     */
    protected abstract FinishReason getFinishReason(final JSONObject json);

    /**
     * 解析toolscall
     *
     * @param toolCalls ToolCall
     * @param json      json
     * @return toolcalls
     */
    protected abstract List<ToolCall> getToolCalls(List<ToolCall> toolCalls, final JSONObject json,
                                                   final boolean stream);

    /**
     * 返回是否请求响应结束
     *
     * @param line 响应
     * @return true 响应结束
     */
    protected abstract boolean isResponseDone(String line);

    /**
     * 请求保持连接
     *
     * @param line 响应
     * @return true 请求保持连接
     */
    protected abstract boolean isResponseKeepAlive(String line);

}
