/*
 * Pairs a node address with a request id and serializes them as nodeIp:requestId, so any node can
 * tell where a session lives.
 */
package kd.ai.mindstack.agent.lifecycle.interrupt.notifier;

public class InterruptSession {

    private final String nodeIp;
    private final String requestId;

    public InterruptSession(String nodeIp, String requestId) {
        this.nodeIp = nodeIp;
        this.requestId = requestId;
    }

    public String getNodeIp() {
        return nodeIp;
    }

    public String getRequestId() {
        return requestId;
    }

    public String toFullId() {
        return nodeIp + ":" + requestId;
    }

    public static InterruptSession parse(String fullId) {
        // Split at the last colon, since an IPv6 node address holds colons itself.
        String[] parts = fullId.split(":(?=[^:]*$)", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid sessionId format: " + fullId);
        }
        return new InterruptSession(parts[0], parts[1]);
    }

    public boolean isLocal(String currentNodeIp) {
        return nodeIp.equals(currentNodeIp);
    }
}
