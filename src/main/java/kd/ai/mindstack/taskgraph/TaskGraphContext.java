package kd.ai.mindstack.taskgraph;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.mindstack.utils.Counter;

public final class TaskGraphContext {
    private final Map<String, Object> data = new ConcurrentHashMap<>();
    private final Map<String, Counter> counterMap = new ConcurrentHashMap<>();

    TaskGraphContext() {
    }

    /**
     * Stores {@code value} associated with {@code key} in this context.
     *
     * @param key   key
     * @param value value
     */
    public void set(String key, Object value) {
        data.put(key, value);
    }

    /**
     * Returns the value associated with {@code key}.
     *
     * @param key key
     * @param <T> type of value
     * @return the value associated with {@code key}
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) data.get(key);
    }

    /**
     * Returns an integer counter with specified {@code name}. The data is shared
     * between threads.
     *
     * @param name counter name
     * @return an integer counter with specified {@code name}
     * @see #counter(String, int)
     */
    public Counter counter(String name) {
        return counter(name, 0);
    }

    /**
     * Returns an integer counter with specified {@code name}. The data is shared
     * between threads.
     *
     * @param name         counter name
     * @param initialValue initial value of the new counter
     * @return an integer counter with specified {@code name}
     */
    public Counter counter(String name, int initialValue) {
        var c = counterMap.get(name);
        if (c == null)
            return counterMap.computeIfAbsent(name, k -> new Counter(initialValue));
        return c;
    }
}
