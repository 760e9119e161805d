/*
 * Describes per-request chat settings: the common sampling parameters, control values such as
 * seed, timeout and stream, and open maps for extra parameters, HTTP headers, custom request body
 * and framework fields. Most getters return null to mean unset, which is what lets merge and
 * copyAndMerge give the other instance's non-null values priority. Instances come from a Builder,
 * either a plain one from builder or one pre-filled from the default configuration through
 * defaultBuilder. Builder.stream takes a primitive boolean, so a builder can turn streaming on or
 * off but cannot set it back to null.
 */
package kd.ai.mindstack.model.chat;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.model.ModelOptions;

/**
 * Chat model options interface
 *
 */
public interface ChatOptions extends ModelOptions, Serializable {

    /**
     * Default timeout value
     */
    Long DEFAULT_TIMEOUT = 60000L; // 1 minute

    /**
     * Create chat options builder
     *
     * @return builder
     */
    static Builder builder() {
        // Starts a fresh DefaultChatOptionsBuilder with no source options copied in, unlike
        // defaultBuilder. Values not set on it stay whatever the builder leaves them, which the
        // getters report as unset where they allow null.
        return new DefaultChatOptionsBuilder();
    }

    /**
     * Create chat options builder with default configuration
     *
     * @return builder
     */
    static Builder defaultBuilder() {
        // Asks DefaultConfiguration for a new ChatOptions on every call and copies it into the
        // builder through from. Setters called afterwards on this builder override those defaults,
        // so callers can start from the configured values and change only what they need.
        return new DefaultChatOptionsBuilder().from(DefaultConfiguration.get().createChatOptions());
    }

    // ========================================
    // 核心参数（通用属性）
    // ========================================

    /**
     * Get model name
     *
     * @return model name, can be null
     */
    @Nullable
    String model();

    /**
     * Get frequency penalty
     *
     * @return frequency penalty, can be null
     */
    @Nullable
    Double getFrequencyPenalty();

    /**
     * Get max token count
     *
     * @return max tokens, can be null
     */
    @Nullable
    Integer getMaxTokens();

    /**
     * Get presence penalty
     *
     * @return presence penalty, can be null
     */
    @Nullable
    Double getPresencePenalty();

    /**
     * Get stop sequences
     *
     * @return stop sequences, can be null
     */
    @Nullable
    List<String> getStopSequences();

    /**
     * Get temperature
     *
     * @return temperature, can be null
     */
    @Nullable
    Double getTemperature();

    /**
     * Get top K
     *
     * @return top K, can be null
     */
    @Nullable
    Integer getTopK();

    /**
     * Get top P
     *
     * @return top P, can be null
     */
    @Nullable
    Double getTopP();

    // ========================================
    // 通用控制参数
    // ========================================

    /**
     * Get seed
     *
     * @return seed, can be null
     */
    Integer getSeed();

    /**
     * Get timeout (milliseconds)
     *
     * @return timeout milliseconds, can be null
     */
    Long getTimeout();

    /**
     * Whether to stream
     *
     * @return true to stream, false or null to non-stream
     */
    Boolean getStream();

    // ========================================
    // 扩展接口
    // ========================================

    /**
     * Get additional parameter
     *
     * @param key parameter key
     * @return parameter value, null if not exists
     */
    Object get(String key);

    /**
     * Get HTTP header
     *
     * @return HTTP header map
     */
    Map<String, String> getHeader();

    /**
     * Get custom request body
     *
     * @return custom body map
     */
    Map<String, Object> getBody();

    /**
     * Returns the framework control fields, kept apart from the custom request body that getBody
     * returns and the extra parameters that get reads. The Builder's meta methods are the setters
     * named for these fields.
     */
    Map<String, Object> getMeta();

    /**
     * Create a new instance with the same configuration
     *
     * @param <T> ChatOptions type
     * @return new ChatOptions instance with copied configuration
     */
    <T extends ChatOptions> T copy();

    /**
     * Merge with another ChatOptions (other takes priority)
     *
     * @param <T>   ChatOptions type
     * @param other other ChatOptions (non-null values will override this)
     * @return new ChatOptions instance with merged configuration
     */
    <T extends ChatOptions> T merge(T other);

    /**
     * Create a copy and merge with another ChatOptions (semantic: copy + merge)
     *
     * @param <T>   ChatOptions type
     * @param other other ChatOptions (non-null values will override the copied instance)
     * @return new ChatOptions instance with merged configuration
     */
    <T extends ChatOptions> T copyAndMerge(T other);

    /**
     * Builder interface for ChatOptions
     */
    interface Builder {
        /**
         * Build ChatOptions instance
         *
         * @return ChatOptions instance
         */
        ChatOptions build();

        /**
         * Copy from existing ChatOptions
         *
         * @param other existing ChatOptions
         * @return builder
         */
        Builder from(ChatOptions other);

        /**
         * Set model name
         *
         * @param model model name
         * @return builder
         */
        Builder model(String model);

        /**
         * Set frequency penalty
         *
         * @param frequencyPenalty frequency penalty value
         * @return builder
         */
        Builder frequencyPenalty(Double frequencyPenalty);

        /**
         * Set max token count
         *
         * @param maxTokens max token count
         * @return builder
         */
        Builder maxTokens(Integer maxTokens);

        /**
         * Set presence penalty
         *
         * @param presencePenalty presence penalty value
         * @return builder
         */
        Builder presencePenalty(Double presencePenalty);

        /**
         * Set stop sequences
         *
         * @param stopSequences stop sequence list
         * @return builder
         */
        Builder stopSequences(List<String> stopSequences);

        /**
         * Set temperature parameter
         *
         * @param temperature temperature value
         * @return builder
         */
        Builder temperature(Double temperature);

        /**
         * Set top K parameter
         *
         * @param topK top K value
         * @return builder
         */
        Builder topK(Integer topK);

        /**
         * Set top P parameter
         *
         * @param topP top P value
         * @return builder
         */
        Builder topP(Double topP);

        /**
         * Set seed parameter
         *
         * @param seed seed value
         * @return builder
         */
        Builder seed(Integer seed);

        /**
         * Set timeout
         *
         * @param timeout timeout milliseconds
         * @return builder
         */
        Builder timeout(Long timeout);

        /**
         * Set stream mode
         *
         * @param stream whether to enable stream mode
         * @return builder
         */
        Builder stream(boolean stream);

        // ========================================
        // 扩展参数
        // ========================================

        /**
         * Add custom parameter
         *
         * @param key   parameter key
         * @param value parameter value
         * @return builder
         */
        Builder additional(String key, Object value);

        /**
         * Batch add custom parameters
         *
         * @param additionalParams custom parameters Map
         * @return builder
         */
        Builder additional(Map<String, Object> additionalParams);

        /**
         * Add framework control field
         *
         * @param key   field key
         * @param value field value
         * @return builder
         */
        Builder meta(String key, Object value);

        /**
         * Add multiple framework control fields
         *
         * @param meta meta fields map
         * @return builder
         */
        Builder meta(Map<String, Object> meta);

        /**
         * Add HTTP header
         *
         * @param key   header name
         * @param value header value
         * @return builder
         */
        Builder header(String key, String value);

        /**
         * Set HTTP header map
         *
         * @param header HTTP header map
         * @return builder
         */
        Builder header(Map<String, String> header);
    }
}
