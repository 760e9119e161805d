/*
 * Unchecked MindStackException for agent interaction failures, built from a message only.
 */
package kd.ai.mindstack.exception;

/**
 * 表示与代理交互时发生的异常。
 */
public class AgentInteractException extends MindStackException {

    /**
     * 自定义异常消息。
     *
     * @param message 自定义异常消息。
     */
    public AgentInteractException(String message) {
        super(message);
    }
}
