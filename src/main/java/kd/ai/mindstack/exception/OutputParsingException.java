/*
 * Thrown when an LLM reply cannot be parsed into the agent method's return type.
 */
package kd.ai.mindstack.exception;

public class OutputParsingException extends MindStackException {
    public OutputParsingException(String message) {
        super(message);
    }
}
