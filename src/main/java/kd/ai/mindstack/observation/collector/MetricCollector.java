/*
 * Contract for metric sinks: collect receives one observation's tag map, and shutdown releases the
 * sink.
 */
package kd.ai.mindstack.observation.collector;

import java.util.Map;

public interface MetricCollector {
    /**
     * 收集度量
     *
     * @param metricTags 度量内容
     */
    void collect(Map<String, Object> metricTags);

    void shutdown();
}
