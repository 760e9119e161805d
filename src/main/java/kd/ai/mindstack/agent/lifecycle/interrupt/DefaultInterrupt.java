/*
 * Forwards an interrupt message to its channel and returns that channel's future for the reply.
 */
package kd.ai.mindstack.agent.lifecycle.interrupt;

import java.util.concurrent.CompletableFuture;

public class DefaultInterrupt implements Interrupt {

    private final InterruptChannel channel;

    public DefaultInterrupt(InterruptChannel channel) {
        this.channel = channel;
    }

    @Override
    public CompletableFuture<String> interrupt(String message) {
        // The constructor accepts a null channel; the failure surfaces only at the first interrupt
        // call.
        if (channel == null) {
            throw new IllegalStateException("No interrupt channel available");
        }
        return channel.send(message);
    }

    @Override
    public InterruptChannel getInterruptChannel() {
        return channel;
    }
}
