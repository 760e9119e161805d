/*
 * Delivers a message and returns a future that completes with the reply text.
 */
package kd.ai.mindstack.agent.lifecycle.interrupt;

import java.util.concurrent.CompletableFuture;

public interface InterruptChannel {

    CompletableFuture<String> send(String message);
}
