/*
 * Ordering contract: priority integers from HIGHEST up to LOWEST, default zero.
 */
package kd.ai.mindstack.agent.interceptor;

public interface Ordered {
    int HIGHEST = Integer.MIN_VALUE;
    int DEFAULT = 0;
    int LOWEST = Integer.MAX_VALUE;

    default int getOrder() {
        return DEFAULT;
    }
}
