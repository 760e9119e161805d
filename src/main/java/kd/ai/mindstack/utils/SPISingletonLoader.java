/*
 * Works like a ServiceLoader lookup, but each interface is scanned once per process and later
 * calls return the same instances. A separate lock object per class lets lookups for different
 * interfaces run in parallel. Threads asking for the same interface wait, so only one of them
 * performs the scan.
 */
package kd.ai.mindstack.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SPI singleton loader
 *
 */
public final class SPISingletonLoader {
    private SPISingletonLoader() {
    }

    private static final Map<Class<?>, List<Object>> singletonMap = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Object> singletonLockMap = new ConcurrentHashMap<>();

    public static <T> List<T> load(Class<T> spiCls) throws IllegalArgumentException {
        return load(spiCls, false);
    }

    public static <T> T loadSingle(Class<T> spiCls) throws IllegalArgumentException {
        List<T> list = load(spiCls, true);
        return list.isEmpty() ? null : list.get(0);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> load(Class<T> spiCls, boolean single) {
        // Fast path without locking; once a list has been stored, readers get it straight from the
        // ConcurrentHashMap.
        List<Object> ret = singletonMap.get(spiCls);
        if (ret == null) {
            // computeIfAbsent yields exactly one lock object per class, even when threads race to
            // create it.
            Object lock = singletonLockMap.computeIfAbsent(spiCls, (cls) -> new Object());
            // lock on specify class lock object
            synchronized (lock) {
                // check again
                ret = singletonMap.get(spiCls);
                if (ret == null) {
                    ret = new ArrayList<>();
                    ServiceLoader<T> sl = ServiceLoader.load(spiCls);
                    for (T t : sl) {
                        ret.add(t);
                    }
                    // numbers of spi impl class is very few, and expired only on process restart
                    singletonMap.put(spiCls, ret);
                }
            }
        }
        // The multiple-implementation check runs on every call, cached or not, so loadSingle keeps
        // throwing for an interface with several providers while load still returns them all.
        if (single && ret.size() > 1) {
            throw new IllegalArgumentException("Found multi-spi implements: " + spiCls.getName() + "->" + ret);
        }

        // The unchecked cast holds because the cached list for this class key was filled only with
        // instances loaded for spiCls.
        return Collections.unmodifiableList((List<T>) ret);
    }
}
