/*
 * Base for metric handlers with no-op start and stop callbacks, so subclasses override only the
 * phases they need.
 */
package kd.ai.mindstack.observation.metric;

import kd.ai.mindstack.observation.ObservationContext;
import kd.ai.mindstack.observation.ObservationHandler;

public abstract class AbstractMetricHandler implements ObservationHandler {
    @Override
    public void onStart(ObservationContext context) {
    }

    @Override
    public void onStop(ObservationContext context) {
    }
}
