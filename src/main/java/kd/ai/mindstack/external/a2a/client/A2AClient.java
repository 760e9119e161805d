/*
 * Declares a client that sends one task object and returns an untyped result.
 */
package kd.ai.mindstack.external.a2a.client;

public interface A2AClient {
    Object sendTask(Object task);
}
