/*
 * Re-runs a failing task a bounded number of times with a fixed pause, but only for the exception
 * types it is given.
 */
package kd.ai.mindstack.utils;

import java.util.concurrent.Callable;

public final class RetryUtils {
    private RetryUtils() {
    }

    /**
     * Calls the task up to maxAttempts times, sleeping delayMillis between tries, and retries only
     * throwables that are instances of a retryOn class; e.g. with maxAttempts 3, a task that
     * always fails runs three times and the third failure is rethrown. With no retryOn classes,
     * the first failure is rethrown at once.
     */
    @SafeVarargs
    public static <T> T retry(Callable<T> task, int maxAttempts, long delayMillis, Class<? extends Throwable>... retryOn) throws Exception {
        if (maxAttempts <= 0) {
            throw new IllegalArgumentException("maxAttempts must be > 0");
        }
        int attempt = 0;
        while (true) {
            try {
                return task.call(); // success
            } catch (Throwable e) {
                // check if retryable
                attempt++;
                if (attempt >= maxAttempts || !isRetryable(e, retryOn)) {
                    // Rethrowing the caught Throwable compiles because Java rethrows only the
                    // precise types the try block can throw, here Exception from call() plus
                    // unchecked ones.
                    throw e;
                }
                // An interrupt during the sleep ends the loop with InterruptedException.
                Thread.sleep(delayMillis);
            }
        }
    }

    private static boolean isRetryable(Throwable e, Class<? extends Throwable>[] retryOn) {
        for (Class<? extends Throwable> retryClass : retryOn) {
            if (retryClass.isInstance(e)) {
                return true;
            }
        }
        return false;
    }
}
