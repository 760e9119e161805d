/*
 * Unchecked MindStackException signalling that consecutive tool calls passed their limit; it takes
 * only a message.
 */
package kd.ai.mindstack.exception;

/**
 * 表示连续调用工具的次数超出了限制。
 */
public class SequentialToolCallLimitExceededException extends MindStackException {

    /**
     * 自定义异常消息。
     *
     * @param message 自定义异常消息。
     */
    public SequentialToolCallLimitExceededException(String message) {
        super(message);
    }
}
