/*
 * Unchecked MindStackException for embedding failures; the cause-only constructor reuses the
 * cause's message.
 */
package kd.ai.mindstack.exception;

public class EmbeddingException extends MindStackException {
    public EmbeddingException(String message) {
        super(message);
    }

    public EmbeddingException(Throwable cause) {
        super(cause);
    }

    public EmbeddingException(String message, Throwable cause) {
        super(message, cause);
    }
}
