/*
 * Model identifier strings for the two DeepSeek chat models, fit for use as the "model" attribute.
 */
package kd.ai.mindstack.model;

public interface ModelNames {
    String DEEPSEEK_V3 = "deepseek-chat";
    String DEEPSEEK_R1 = "deepseek-reasoner";
}
