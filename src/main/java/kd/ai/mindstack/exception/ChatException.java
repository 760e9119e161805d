/*
 * Chat API or protocol error; the message reads "msg(error_code=code)".
 */
package kd.ai.mindstack.exception;

public class ChatException extends MindStackException {
    public ChatException(String message) {
        super(message);
    }

    public ChatException(String message, Throwable cause) {
        super(message, cause);
    }
}
