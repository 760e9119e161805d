/*
 * Unchecked MindStackException for moderation failures, built from a message only.
 */
package kd.ai.mindstack.exception;

public class ModerationException extends MindStackException {
    public ModerationException(String message) {
        super(message);
    }
}
