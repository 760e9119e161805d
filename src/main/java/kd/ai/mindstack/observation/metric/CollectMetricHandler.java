/*
 * Forwards each finished observation's metric tags to the collector supplied by the default
 * configuration.
 */
package kd.ai.mindstack.observation.metric;

import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.observation.ObservationContext;
import kd.ai.mindstack.observation.collector.MetricCollector;

public final class CollectMetricHandler extends AbstractMetricHandler {
    /**
     * Obtained once per handler instance; when it is null, stop events are ignored.
     */
    private final MetricCollector collector = DefaultConfiguration.get().createMetricCollector();

    @Override
    public void onStop(ObservationContext context) {
        if (collector != null) {
            collector.collect(context.getMetricTags());
        }
    }
}
