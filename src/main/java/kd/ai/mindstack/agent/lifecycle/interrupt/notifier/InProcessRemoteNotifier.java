/*
 * Single-process notifier: it reports this host's address and, when asked to notify another node,
 * settles the session on the local manager, ignoring targetIp.
 */
package kd.ai.mindstack.agent.lifecycle.interrupt.notifier;

import java.net.InetAddress;

public class InProcessRemoteNotifier implements RemoteNotifier {

    private static final InterruptSessionManager sessionManager = InterruptSessionManager.getInstance();
    private static final String LOCAL_IP_ADDRESS = "127.0.0.1";

    @Override
    public String getCurrentNodeIp() {
        try {
            // Any failure to resolve the local host falls back to the loopback address.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return LOCAL_IP_ADDRESS;
        }
    }

    @Override
    public void notifyComplete(String response, String fullSessionId, String targetIp) {
        // Only the request-id part of the full id is used; an id without a colon makes parse
        // throw.
        InterruptSession session = InterruptSession.parse(fullSessionId);
        sessionManager.completeLocal(response, session.getRequestId());
    }

    @Override
    public void notifyCancel(String fullSessionId, String targetIp) {
        InterruptSession session = InterruptSession.parse(fullSessionId);
        sessionManager.cancelLocal(session.getRequestId());
    }

}
