/*
 * Holds string constants naming chat models and two Ollama tool modes;
 * SimpleConfiguration.chatModel returns QWen3 as the default. The private constructor blocks
 * instantiation.
 */
package kd.ai.mindstack.config;

public final class ModelConfig {

    private ModelConfig() {
    }

    public static final String ollama_tool_thinking = "ollama_tool_thinking";
    public static final String ollama_tool_only = "ollama_tool_only";

    public static final String DeepSeekV3 = "DeepSeekV3";
    public static final String DeepSeekR1 = "DeepSeekR1";
    public static final String DouBaoPro = "DouBaoPro";
    public static final String QWen3 = "QWen3";
    public static final String ZhiPu = "ZhiPu";
}
