/*
 * Root of the library's unchecked exceptions, so callers can catch all of them with one type.
 */
package kd.ai.mindstack.exception;

/**
 * mindstack 内部异常的基类。
 *
 */
public class MindStackException extends RuntimeException {
    public MindStackException(String message) {
        super(message);
    }

    /**
     * The message is read from the cause at once, so passing a null cause throws
     * NullPointerException.
     */
    public MindStackException(Throwable cause) {
        this(cause.getMessage(), cause);
    }

    public MindStackException(String message, Throwable cause) {
        super(message, cause);
    }
}
