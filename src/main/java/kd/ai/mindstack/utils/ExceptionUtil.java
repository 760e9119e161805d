/*
 * Turns any Throwable into an unchecked exception for `throw ExceptionUtil.wrapAsRuntimeException(e)`:
 * a RuntimeException comes back as it is (so e.g. ModerationException keeps its type), a checked
 * one is wrapped in a MindStackException that keeps it as the cause.
 */
package kd.ai.mindstack.utils;

import kd.ai.mindstack.exception.MindStackException;

public final class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static RuntimeException wrapAsRuntimeException(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new MindStackException(e.getMessage(), e);
    }
}
