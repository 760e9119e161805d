/*
 * Contract for a language model with one abstract generate that takes a Prompt. The string form
 * wraps the text in a new Prompt and delegates, so an implementation only needs the Prompt
 * version.
 */
package kd.ai.mindstack.agent.llm;

import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.agent.spec.annotation.Agent;
import kd.ai.mindstack.data.message.AIMessage;

/**
 * <h3>大语言模型接口</h3>
 * <p>
 * 定义大语言模型的核心能力接口
 *
 */
public interface LLM {

    /**
     * <h3>生成AI消息（字符串输入）</h3>
     * <p>
     * 根据输入字符串生成AI消息
     *
     * @param msg 输入消息
     * @return 生成的AI消息
     */
    @Agent
    default AIMessage generate(String msg) {
        return generate(new Prompt(msg));
    }

    /**
     * <h3>生成AI消息</h3>
     * <p>
     * 根据提示词生成AI消息
     *
     * @param prompt 提示词
     * @return 生成的AI消息
     */
    @Agent
    AIMessage generate(Prompt prompt);

}
