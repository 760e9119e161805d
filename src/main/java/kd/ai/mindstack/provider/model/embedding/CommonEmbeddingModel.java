/*
 * Embedding model for OpenAI-style embedding servers, the counterpart of CommonChatModel. It is
 * built from a registry attribute map (model, baseUrl, apiKey), POSTs {"model", "input"} to
 * baseUrl and reads data[i].embedding and usage from the reply.
 */
package kd.ai.mindstack.provider.model.embedding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.mindstack.data.message.TokenUsage;
import kd.ai.mindstack.exception.EmbeddingException;
import kd.ai.mindstack.model.chat.response.ChatResponse;
import kd.ai.mindstack.model.embedding.Embedding;
import kd.ai.mindstack.model.embedding.EmbeddingModel;
import kd.ai.mindstack.utils.JsonUtil;
import kd.ai.mindstack.utils.Maps;
import kd.ai.mindstack.utils.StringUtil;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 通用嵌入模型，兼容 OpenAI 格式的 embeddings 接口。
 */
public class CommonEmbeddingModel implements EmbeddingModel {

    /**
     * Content type of every request body, so the JSON built below is sent as application/json.
     */
    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");
    /**
     * One OkHttpClient is shared by all instances, so they share its connection pool and default
     * timeouts.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    private final String model;
    /**
     * Full endpoint URL: the request is posted to it as is, with no path appended.
     */
    private final String baseUrl;
    private final String apiKey;

    /**
     * Each value is read from the registry attributes by cast. A missing key leaves null, and a
     * value of another type fails the constructor with ClassCastException.
     */
    public CommonEmbeddingModel(Map<String, Object> attributes) {
        this.model = (String) attributes.get("model");
        this.baseUrl = (String) attributes.get("baseUrl");
        this.apiKey = (String) attributes.get("apiKey");
    }

    @Override
    public ChatResponse<Embedding> embed(String text) {
        // Sends a one-element batch and keeps its first vector and the batch's usage. A reply
        // whose data array is empty makes get(0) throw.
        ChatResponse<List<Embedding>> response = batchEmbed(List.of(text));
        return new ChatResponse<>(response.content().get(0), response.tokenUsage(), null);
    }

    @Override
    public ChatResponse<List<Embedding>> batchEmbed(List<String> texts) {
        // The body is {"model": model, "input": texts}, with the input list in the caller's order.
        Request.Builder builder = new Request.Builder().url(baseUrl)
                .post(RequestBody.create(MEDIA_TYPE_JSON, JsonUtil.toJSONString(Maps.of("model", model, "input", texts))));
        // A null or empty key sends no Authorization header.
        if (!StringUtil.isEmpty(apiKey)) {
            builder.header("Authorization", "Bearer " + apiKey);
        }
        try (Response response = HTTP_CLIENT.newCall(builder.build()).execute()) {
            // The body is read before the status check so the error message can carry the server's
            // reply.
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                // This is thrown inside the try but is not an IOException, so it passes the catch
                // unchanged, and try-with-resources still closes the response.
                throw new EmbeddingException("Embedding request failed(status=" + response.code() + "): " + body);
            }
            JSONObject json = JsonUtil.parseObject(body);
            JSONArray data = json.getJSONArray("data");
            List<Embedding> embeddings = new ArrayList<>(data.size());
            // Embeddings follow the order of the data array; no per-item index field is read.
            for (int i = 0; i < data.size(); i++) {
                JSONArray vector = data.getJSONObject(i).getJSONArray("embedding");
                float[] values = new float[vector.size()];
                for (int j = 0; j < values.length; j++) {
                    values[j] = vector.getFloatValue(j);
                }
                embeddings.add(new Embedding(values));
            }
            JSONObject usage = json.getJSONObject("usage");
            // Only input and total tokens are reported and the output count stays null. A reply
            // without a usage object gives null usage.
            TokenUsage tokenUsage = usage == null ? null
                    : new TokenUsage(usage.getInteger("prompt_tokens"), null, usage.getInteger("total_tokens"));
            return new ChatResponse<>(embeddings, tokenUsage, null);
        } catch (IOException e) {
            throw new EmbeddingException(e);
        }
    }

    @Override
    public int getDimensions() {
        return dimension();
    }

    @Override
    public String getModel() {
        return model;
    }
}
