/*
 * Marker for all interceptors; each inherits an order value from Ordered.
 */
package kd.ai.mindstack.agent.interceptor;

public interface Interceptor extends Ordered {

}
