/*
 * Unchecked MindStackException for variable-expression lookup failures, built from a message, a
 * cause or both; the cause-only form copies the cause's message.
 */
package kd.ai.mindstack.exception;

/**
 * 获取变量表达式时的异常。
 */
public class GetVarExpressionException extends MindStackException {

    /**
     * 自定义异常消息。
     *
     * @param message 自定义异常消息。
     */
    public GetVarExpressionException(String message) {
        super(message);
    }
    public GetVarExpressionException(Throwable cause) {
        super(cause);
    }

    public GetVarExpressionException(String message, Throwable cause) {
        super(message, cause);
    }
}
