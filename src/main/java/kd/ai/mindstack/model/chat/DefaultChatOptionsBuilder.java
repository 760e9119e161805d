/*
 * Fluent builder that writes every call straight into a single DefaultChatOptions it holds for its
 * whole life. build returns a copy, so the builder can keep being changed or reused without
 * altering options it has already built. from merges another ChatOptions in, with its values
 * overwriting those already set, and calls made after from overwrite those values in turn.
 */
package kd.ai.mindstack.model.chat;

import kd.ai.mindstack.model.chat.ChatOptions.Builder;

import java.util.List;
import java.util.Map;

class DefaultChatOptionsBuilder implements ChatOptions.Builder {

    private final DefaultChatOptions options = new DefaultChatOptions();

    @Override
    public DefaultChatOptionsBuilder model(String model) {
        options.setModel(model);
        return this;
    }

    @Override
    public DefaultChatOptionsBuilder frequencyPenalty(Double frequencyPenalty) {
        options.setFrequencyPenalty(frequencyPenalty);
        return this;
    }

    @Override
    public DefaultChatOptionsBuilder maxTokens(Integer maxTokens) {
        options.setMaxTokens(maxTokens);
        return this;
    }

    @Override
    public DefaultChatOptionsBuilder presencePenalty(Double presencePenalty) {
        options.setPresencePenalty(presencePenalty);
        return this;
    }

    @Override
    public DefaultChatOptionsBuilder stopSequences(List<String> stop) {
        // The setter copies the list, so later changes to stop don't affect the options; a null
        // list throws.
        options.setStopSequences(stop);
        return this;
    }

    @Override
    public DefaultChatOptionsBuilder temperature(Double temperature) {
        options.setTemperature(temperature);
        return this;
    }

    @Override
    public DefaultChatOptionsBuilder topK(Integer topK) {
        options.setTopK(topK);
        return this;
    }

    @Override
    public DefaultChatOptionsBuilder topP(Double topP) {
        options.setTopP(topP);
        return this;
    }

    @Override
    public ChatOptions.Builder seed(Integer seed) {
        options.setSeed(seed);
        return this;
    }

    @Override
    public ChatOptions.Builder timeout(Long timeout) {
        options.setTimeout(timeout);
        return this;
    }

    @Override
    public ChatOptions.Builder stream(boolean stream) {
        // The primitive is boxed, so once this is called, stream is always stored as true or false
        // and never absent.
        options.setStream(stream);
        return this;
    }

    @Override
    public ChatOptions.Builder additional(String key, Object value) {
        // The value goes into body under the given key as is. A key that matches a typed option
        // replaces it, so additional("max_tokens", 512) equals maxTokens(512).
        options.putAdditional(key, value);
        return this;
    }

    @Override
    public ChatOptions.Builder additional(Map<String, Object> others) {
        options.putAdditional(others);
        return this;
    }

    @Override
    public Builder meta(String key, Object value) {
        options.putMeta(key, value);
        return this;
    }

    @Override
    public Builder meta(Map<String, Object> metas) {
        options.putMeta(metas);
        return this;
    }

    @Override
    public Builder header(String key, String value) {
        options.putHeader(key, value);
        return this;
    }

    @Override
    public Builder header(Map<String, String> headers) {
        options.putHeader(headers);
        return this;
    }

    @Override
    public ChatOptions build() {
        return options.copy();
    }

    @Override
    public ChatOptions.Builder from(ChatOptions options) {
        this.options.merge(options);
        return this;
    }

}
