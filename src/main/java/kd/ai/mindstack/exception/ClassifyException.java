/*
 * Thrown when a classification reply names none of the given labels.
 */
package kd.ai.mindstack.exception;

public class ClassifyException extends MindStackException {
    public ClassifyException(String message) {
        super(message);
    }
}
