/*
 * Holds chat options in three concurrent maps. body keeps request parameters under their wire
 * names (model, max_tokens, stop and so on), meta keeps settings that stay out of the body, such
 * as timeout, and header keeps HTTP headers. Typed getters cast whatever is stored under each key,
 * while package-private setters and the putAdditional, putMeta and putHeader methods write to the
 * maps. copy, merge and copyAndMerge combine instances, with later values overwriting earlier
 * ones. Getters expose read-only live views, so copy is how a snapshot is taken.
 */
package kd.ai.mindstack.model.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class DefaultChatOptions implements ChatOptions {

    /**
     * ConcurrentHashMap rejects null keys and values, so passing null to any setter or put method
     * throws NullPointerException.
     */
    private final Map<String, Object> body = new ConcurrentHashMap<>();

    private final Map<String, Object> meta = new ConcurrentHashMap<>();
    private final Map<String, String> header = new ConcurrentHashMap<>();

    @Override
    @Nullable
    public String model() {
        return (String) body.get("model");
    }

    void setModel(String model) {
        this.body.put("model", model);
    }

    @Override
    @Nullable
    public Double getFrequencyPenalty() {
        // The getter casts whatever is stored. A value of another type put through putAdditional,
        // such as an Integer 1 under frequency_penalty, throws ClassCastException here.
        return (Double) body.get("frequency_penalty");
    }

    void setFrequencyPenalty(Double frequencyPenalty) {
        this.body.put("frequency_penalty", frequencyPenalty);
    }

    @Override
    @Nullable
    public Integer getMaxTokens() {
        return (Integer) body.get("max_tokens");
    }

    void setMaxTokens(Integer maxTokens) {
        this.body.put("max_tokens", maxTokens);
    }

    @Override
    @Nullable
    public Double getPresencePenalty() {
        return (Double) body.get("presence_penalty");
    }

    void setPresencePenalty(Double presencePenalty) {
        this.body.put("presence_penalty", presencePenalty);
    }

    @Override
    @Nullable
    public List<String> getStopSequences() {
        return (List<String>) body.get("stop");
    }

    void setStopSequences(List<String> stopSequences) {
        // Stores an unmodifiable copy so that later changes to the caller's list don't show
        // through. A null list throws from the ArrayList constructor.
        this.body.put("stop", Collections.unmodifiableList(new ArrayList<>(stopSequences)));
    }

    @Override
    @Nullable
    public Double getTemperature() {
        return (Double) body.get("temperature");
    }

    void setTemperature(Double temperature) {
        this.body.put("temperature", temperature);
    }

    @Override
    @Nullable
    public Integer getTopK() {
        return (Integer) body.get("top_k");
    }

    void setTopK(Integer topK) {
        this.body.put("top_k", topK);
    }

    @Override
    @Nullable
    public Double getTopP() {
        return (Double) body.get("top_p");
    }

    void setTopP(Double topP) {
        this.body.put("top_p", topP);
    }

    @Override
    public Integer getSeed() {
        return (Integer) body.get("seed");
    }

    void setSeed(Integer seed) {
        this.body.put("seed", seed);
    }


    @Override
    public Long getTimeout() {
        // Timeout is kept in meta, not body, so it is never sent as a request parameter.
        return (Long) meta.get("timeout");
    }

    void setTimeout(Long timeout) {
        this.meta.put("timeout", timeout);
    }


    @Override
    public Boolean getStream() {
        return (Boolean) body.get("stream");
    }

    void setStream(Boolean stream) {
        this.body.put("stream", stream);
    }


    @Override
    public Map<String, Object> getBody() {
        // The view is read-only but live: later setter calls show through it, so callers that need
        // to add entries must copy it first.
        return Collections.unmodifiableMap(body);
    }

    @Override
    public Object get(String key) {
        return body.get(key);
    }

    void putAdditional(String key, Object value) {
        this.body.put(key, value);
    }

    void putAdditional(Map<String, Object> others) {
        this.body.putAll(others);
    }


    @Override
    public Map<String, Object> getMeta() {
        return Collections.unmodifiableMap(meta);
    }

    void putMeta(String key, Object value) {
        this.meta.put(key, value);
    }

    void putMeta(Map<String, Object> meta) {
        this.meta.putAll(meta);
    }


    @Override
    public Map<String, String> getHeader() {
        return Collections.unmodifiableMap(header);
    }

    void putHeader(String key, String value) {
        this.header.put(key, value);
    }

    void putHeader(Map<String, String> headers) {
        this.header.putAll(headers);
    }


    @Override
    public <T extends ChatOptions> T copy() {
        DefaultChatOptions copy = new DefaultChatOptions();
        copy.body.putAll(this.body);
        // body.putAll shared the stop list reference, so setting it again gives the copy its own
        // list.
        if (this.getStopSequences() != null) {
            copy.setStopSequences(new ArrayList<>(this.getStopSequences()));
        }
        copy.meta.putAll(this.meta);
        copy.header.putAll(this.header);
        return (T) copy;
    }

    @Override
    public <T extends ChatOptions> T merge(T other) {
        // Mutates and returns this instance. Keys from other win on conflict, and entries that
        // other lacks are kept.
        this.body.putAll(other.getBody());
        if (other.getStopSequences() != null) {
            this.setStopSequences(new ArrayList<>(other.getStopSequences()));
        }
        this.meta.putAll(other.getMeta());
        this.header.putAll(other.getHeader());
        return (T) this;
    }

    @Override
    public <T extends ChatOptions> T copyAndMerge(T other) {
        // Merges into a copy, so this instance stays unchanged.
        return this.copy().merge(other);
    }

    @Override
    public String toString() {
        // Only body is printed; meta and header are left out.
        return this.body.toString();
    }

}
