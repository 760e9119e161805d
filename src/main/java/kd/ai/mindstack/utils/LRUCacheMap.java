/*
 * LinkedHashMap in access order (third constructor argument true) that drops the least recently
 * used entry once an insertion pushes its size above cacheSize; even get reorders entries, so
 * shared use needs outside locking.
 */
package kd.ai.mindstack.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LRUCacheMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 3126734408279148318L;

    private int cacheSize;
    private final float loadFactor;

    public LRUCacheMap(int cacheSize) {
        this(cacheSize, 0.5f);
    }

    public LRUCacheMap(int cacheSize, float loadFactor) {
        super(cacheSize, loadFactor, true);
        this.cacheSize = cacheSize;
        this.loadFactor = loadFactor;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Checked only after an insertion, so lowering cacheSize through the setter shrinks the
        // map by at most one entry per later put.
        return size() > cacheSize;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public float getLoadFactor() {
        return loadFactor;
    }
}
