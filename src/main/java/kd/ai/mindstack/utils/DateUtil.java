/*
 * Hands each thread its own cached SimpleDateFormat per pattern, keeping the per-thread maps in
 * one shared map keyed by thread and capped at 2048 threads.
 */
package kd.ai.mindstack.utils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class DateUtil {

    // SimpleDateFormat is not thread-safe, so each thread keeps its own instances
    public static SimpleDateFormat getDateFormat(String dateFormatPattern) {
        Thread t = Thread.currentThread();
        Map<String, SimpleDateFormat> map;
        // The shared map is locked because get on an access-ordered LinkedHashMap reorders
        // entries; the per-thread map is used outside the lock, since it is only ever reached
        // through its own thread's key.
        synchronized (thSDFMap) {
            map = thSDFMap.get(t);
            if (map == null) {
                map = thSDFMap.computeIfAbsent(Thread.currentThread(), (k) -> new HashMap<>());
            }
        }

        return map.computeIfAbsent(dateFormatPattern, (k) -> new SimpleDateFormat(k));
    }

    private static final Map<Thread, Map<String, SimpleDateFormat>> thSDFMap = new LRUCacheMap<>(2048);

}
