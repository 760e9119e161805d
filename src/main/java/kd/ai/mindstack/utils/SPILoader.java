/*
 * Loads every ServiceLoader implementation of an interface on each call, with no caching, so each
 * call gets newly created provider instances.
 */
package kd.ai.mindstack.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * SPI Loader
 *
 */
public final class SPILoader {
    private SPILoader() {
    }

    public static <T> List<T> load(Class<T> spiCls) throws IllegalArgumentException {
        return load(spiCls, false);
    }

    public static <T> T loadSingle(Class<T> spiCls) throws IllegalArgumentException {
        List<T> list = load(spiCls, true);
        // Returns null when no implementation is registered and throws IllegalArgumentException
        // when more than one is.
        return list.isEmpty() ? null : list.get(0);
    }

    private static <T> List<T> load(Class<T> spiCls, boolean single) {
        List<T> ret = new ArrayList<>();

        // ServiceLoader.load(Class) uses the thread context class loader, so threads with
        // different loaders can see different providers.
        ServiceLoader<T> sl = ServiceLoader.load(spiCls);
        Iterator<T> iter = sl.iterator();
        while (iter.hasNext()) {
            ret.add(iter.next());
        }
        if (single && ret.size() > 1) {
            throw new IllegalArgumentException("Found multi-spi implements: " + spiCls.getName() + "->" + ret);
        }

        // Callers get a read-only view and cannot change the returned list.
        return Collections.unmodifiableList(ret);
    }
}
