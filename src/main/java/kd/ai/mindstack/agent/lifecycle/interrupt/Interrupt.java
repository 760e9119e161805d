/*
 * Asks for an external reply to a message, returning a future for it, and exposes the channel that
 * carries it.
 */
package kd.ai.mindstack.agent.lifecycle.interrupt;

import java.util.concurrent.CompletableFuture;

public interface Interrupt {

    CompletableFuture<String> interrupt(String message);

    InterruptChannel getInterruptChannel();
}
