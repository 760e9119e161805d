/*
 * Process-wide registry of pending interrupt replies, keyed by request id, each stored with its
 * creation time. create registers a future that removes its own entry when it finishes. complete
 * and cancel parse a full session id and either settle the local future or forward the call
 * through a RemoteNotifier to the owning node. A daemon scheduler sweeps the map periodically and
 * times out old entries.
 */
package kd.ai.mindstack.agent.lifecycle.interrupt.notifier;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.ai.mindstack.utils.Tuple;

public class InterruptSessionManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed manager.
     */
    private static volatile InterruptSessionManager instance;
    private final String currentNodeIp;
    /**
     * Maps each request id to its future and creation time in epoch milliseconds; only sessions
     * created on this node are stored here.
     */
    private final ConcurrentHashMap<String, Tuple<CompletableFuture<String>, Long>> localSession;
    private final RemoteNotifier remoteNotifier;
    private final ScheduledExecutorService cleanupScheduler;

    private static final long DEFAULT_SESSION_TIMEOUT_MINUTES = 30;
    private static final long CLEANUP_INTERVAL_MINUTES = 5;

    private InterruptSessionManager(RemoteNotifier remoteNotifier) {
        // The node address is fixed at construction, and every later session id is compared
        // against it to choose local handling.
        this.currentNodeIp = remoteNotifier.getCurrentNodeIp();
        this.localSession = new ConcurrentHashMap<>();
        this.remoteNotifier = remoteNotifier;
        // A daemon thread, so the periodic cleanup never keeps the JVM from exiting.
        this.cleanupScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "session-cleanup");
            thread.setDaemon(true);
            return thread;
        });
        startCleanupTask();
    }

    public static InterruptSessionManager getInstance() {
        if (instance == null) {
            synchronized (InterruptSessionManager.class) {
                if (instance == null) {
                    // The notifier is chosen once, on the first call, by ServiceLoader discovery.
                    RemoteNotifier remoteNotifier = RemoteNotifierLoader.load();
                    instance = new InterruptSessionManager(remoteNotifier);
                }
            }
        }
        return instance;
    }

    public CompletableFuture<String> create(String requestId) {
        CompletableFuture<String> future = new CompletableFuture<>();
        // 记录创建时间
        localSession.put(requestId, new Tuple<>(future, System.currentTimeMillis()));

        // Any kind of completion, including cancel and the cleanup timeout, removes the entry, so
        // the map holds only pending sessions.
        future.whenComplete((v, e) -> {
            localSession.remove(requestId);
        });

        return future;
    }

    public boolean complete(String response, String fullSessionId) {
        InterruptSession interruptSession = InterruptSession.parse(fullSessionId);

        if (interruptSession.isLocal(currentNodeIp)) {
            return completeLocal(response, interruptSession.getRequestId());
        }

        remoteNotifier.notifyComplete(response, fullSessionId, interruptSession.getNodeIp());

        // Delivery on the remote node is not confirmed, so true only means the notification was
        // handed off.
        return true;
    }

    public boolean cancel(String fullSessionId) {
        InterruptSession interruptSession = InterruptSession.parse(fullSessionId);

        if (interruptSession.isLocal(currentNodeIp)) {
            return cancelLocal(interruptSession.getRequestId());
        }

        remoteNotifier.notifyCancel(fullSessionId, interruptSession.getNodeIp());

        // As with complete, true here only means the cancel was handed to the notifier.
        return true;
    }

    public String getCurrentNodeIp() {
        return currentNodeIp;
    }

    public int getActiveSessionCount() {
        return localSession.size();
    }

    /**
     * Package-private entry point that notifiers use to settle a session by its bare request id.
     * It returns false for an unknown id or a future already done.
     */
    boolean completeLocal(String response, String requestId) {
        Tuple<CompletableFuture<String>, Long> tuple = localSession.get(requestId);
        if (tuple == null) {
            return false;
        }
        CompletableFuture<String> future = tuple.getKey();
        if (future == null || future.isDone()) {
            return false;
        }
        return future.complete(response);
    }

    boolean cancelLocal(String requestId) {
        Tuple<CompletableFuture<String>, Long> tuple = localSession.get(requestId);
        if (tuple == null) {
            return false;
        }
        CompletableFuture<String> future = tuple.getKey();
        if (future == null || future.isDone()) {
            return false;
        }
        // cancel(false) makes waiters see a CancellationException instead of a value; the removal
        // callback still runs.
        return future.cancel(false);
    }

    private void startCleanupTask() {
        // The first sweep runs after five minutes, then five minutes after each sweep ends, so
        // with the thirty-minute timeout a session can stay pending for about thirty-five minutes.
        cleanupScheduler.scheduleWithFixedDelay(
                this::cleanupExpiredSessions,
                CLEANUP_INTERVAL_MINUTES,
                CLEANUP_INTERVAL_MINUTES,
                TimeUnit.MINUTES
        );
    }

    private void cleanupExpiredSessions() {
        long now = System.currentTimeMillis();
        long timeoutMillis = TimeUnit.MINUTES.toMillis(DEFAULT_SESSION_TIMEOUT_MINUTES);

        // ConcurrentHashMap iteration is weakly consistent, so sessions added or removed during
        // the sweep cause no ConcurrentModificationException.
        for (Map.Entry<String, Tuple<CompletableFuture<String>, Long>> entry : localSession.entrySet()) {
            Tuple<CompletableFuture<String>, Long> sessionEntry = entry.getValue();
            CompletableFuture<String> future = sessionEntry.getKey();
            Long createTime = sessionEntry.getValue();

            // Example: a session created at 0 ms and swept at 1,800,001 ms is older than 1,800,000
            // ms and expires; at exactly 1,800,000 ms it survives until the next sweep.
            if (now - createTime > timeoutMillis) {
                String localId = entry.getKey();

                if (!future.isDone()) {
                future.completeExceptionally(
                        new TimeoutException("Session timeout after " + DEFAULT_SESSION_TIMEOUT_MINUTES + " minutes")
                    );
                }
                // The whenComplete callback may already have removed this key; removing an absent
                // key does nothing.
                localSession.remove(localId);
            }
        }
    }
}
