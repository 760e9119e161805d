/*
 * Unchecked MindStackException for content holding no runnable script block, built from a message.
 */
package kd.ai.mindstack.exception;

/**
 * 表示脚本代码块中没有可执行的脚本。
 */
public class NoScriptCodeBlockException extends MindStackException {

    /**
     * 自定义异常消息。
     *
     * @param message 自定义异常消息。
     */
    public NoScriptCodeBlockException(String message) {
        super(message);
    }
}
