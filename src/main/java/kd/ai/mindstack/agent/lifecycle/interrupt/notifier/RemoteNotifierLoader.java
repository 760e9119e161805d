/*
 * Chooses the RemoteNotifier: the first provider that ServiceLoader finds on the classpath, or
 * else the in-process fallback.
 */
package kd.ai.mindstack.agent.lifecycle.interrupt.notifier;

import java.util.Iterator;
import java.util.ServiceLoader;

public class RemoteNotifierLoader {

    public static RemoteNotifier load() {
        ServiceLoader<RemoteNotifier> loader = ServiceLoader.load(RemoteNotifier.class);
        Iterator<RemoteNotifier> iterator = loader.iterator();
        // Only the first provider found is used, and the others are ignored.
        if (iterator.hasNext()) {
            return iterator.next();
        }
        // 没有可用的实现，使用默认进程内实现
        return new InProcessRemoteNotifier();
    }
}
