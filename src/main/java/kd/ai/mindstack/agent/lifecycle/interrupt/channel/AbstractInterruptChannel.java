/*
 * Base channel that registers a pending reply with the shared InterruptSessionManager and leaves
 * delivery to subclasses. send builds a full session id from this node's address and the request
 * id, creates the future, then calls sendMessage and returns the future. complete and cancel
 * rebuild the same id, so the manager always resolves them on this node.
 */
package kd.ai.mindstack.agent.lifecycle.interrupt.channel;

import java.util.concurrent.CompletableFuture;

import kd.ai.mindstack.agent.lifecycle.interrupt.InterruptChannel;
import kd.ai.mindstack.agent.lifecycle.interrupt.notifier.InterruptSession;
import kd.ai.mindstack.agent.lifecycle.interrupt.notifier.InterruptSessionManager;

public abstract class AbstractInterruptChannel implements InterruptChannel {

    private static final InterruptSessionManager sessionManager = InterruptSessionManager.getInstance();

    protected final String requestId;

    public AbstractInterruptChannel(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public final CompletableFuture<String> send(String message) {
        String fullSessionId = new InterruptSession(sessionManager.getCurrentNodeIp(), requestId).toFullId();

        // The session is registered before sendMessage, so a reply that arrives at once, as from a
        // fast input thread, already finds its entry.
        CompletableFuture<String> future = sessionManager.create(requestId);

        sendMessage(message, fullSessionId);

        return future;
    }

    protected abstract void sendMessage(String message, String fullSessionId);

    /**
     * Returns false when no pending session exists for requestId or it has already finished;
     * otherwise returns the future's own complete result.
     */
    public final boolean complete(String response) {
        String fullSessionId = new InterruptSession(sessionManager.getCurrentNodeIp(), requestId).toFullId();
        return sessionManager.complete(response, fullSessionId);
    }

    public final boolean cancel() {
        String fullSessionId = new InterruptSession(sessionManager.getCurrentNodeIp(), requestId).toFullId();
        return sessionManager.cancel(fullSessionId);
    }
}
