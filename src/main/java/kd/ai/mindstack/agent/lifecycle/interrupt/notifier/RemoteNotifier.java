/*
 * Reports this node's address and delivers a session's completion or cancellation to the node at
 * targetIp.
 */
package kd.ai.mindstack.agent.lifecycle.interrupt.notifier;

public interface RemoteNotifier {

    String getCurrentNodeIp();

    void notifyComplete(String response, String fullSessionId, String targetIp);

    void notifyCancel(String fullSessionId, String targetIp);
}
