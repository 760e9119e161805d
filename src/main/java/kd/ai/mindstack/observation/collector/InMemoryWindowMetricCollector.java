/*
 * Keeps the string form of the most recent tag maps in memory, dropping the oldest once the window
 * grows past its maximum size; shutdown empties it.
 */
package kd.ai.mindstack.observation.collector;

import java.util.LinkedList;
import java.util.Map;

public class InMemoryWindowMetricCollector implements MetricCollector {
    private final LinkedList<String> metrics = new LinkedList<>();
    private final int maxSize;

    public InMemoryWindowMetricCollector() {
        this(100);
    }

    public InMemoryWindowMetricCollector(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public void collect(Map<String, Object> metricTags) {
        String line = metricTags.toString();
        synchronized (metrics) {
            metrics.add(line);
            // Add then trim: with maxSize 100, the 101st add removes the first entry, leaving 100.
            if (metrics.size() > maxSize) {
                metrics.removeFirst();
            }
        }
    }

    @Override
    public void shutdown() {
        synchronized (metrics) {
            metrics.clear();
        }
    }
}
