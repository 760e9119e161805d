/*
 * Base for tracing handlers with no-op start and stop callbacks, letting subclasses override only
 * what they trace.
 */
package kd.ai.mindstack.observation.tracing;

import kd.ai.mindstack.observation.ObservationContext;
import kd.ai.mindstack.observation.ObservationHandler;

public abstract class AbstractTracingHandler implements ObservationHandler {
    @Override
    public void onStart(ObservationContext context) {
    }

    @Override
    public void onStop(ObservationContext context) {
    }
}
