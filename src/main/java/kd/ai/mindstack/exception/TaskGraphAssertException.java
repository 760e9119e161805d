/*
 * Unchecked MindStackException thrown when a task-graph assertion fails, carrying only a message.
 */
package kd.ai.mindstack.exception;

/**
 * 表示执行任务图中的断言时发生的异常。
 */
public class TaskGraphAssertException extends MindStackException {

    /**
     * 自定义异常消息。
     *
     * @param message 自定义异常消息。
     */
    public TaskGraphAssertException(String message) {
        super(message);
    }
}
