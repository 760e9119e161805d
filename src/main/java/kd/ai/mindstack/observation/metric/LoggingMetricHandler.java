/*
 * Singleton handler that writes observation start, stop and error events to the log, using a
 * marker named after the observation so output can be filtered per observation name.
 */
package kd.ai.mindstack.observation.metric;

import kd.ai.mindstack.observation.ObservationContext;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public final class LoggingMetricHandler extends AbstractMetricHandler {
    public static final LoggingMetricHandler INSTANCE = new LoggingMetricHandler();

    private LoggingMetricHandler() {
    }

    @Override
    public void onStart(ObservationContext context) {
        Marker marker = MarkerFactory.getMarker(context.getName());
        // Checks the level first, so the context getters are only called when the line will be
        // written.
        if (logger.isInfoEnabled(marker)) {
            logger.info(marker, "[METRIC] START {} - {} spanId={} traceId={}",
                    context.getName(), context.getSpanName(), context.getSpanId(), context.getTraceId());
        }
    }

    @Override
    public void onStop(ObservationContext context) {
        Marker marker = MarkerFactory.getMarker(context.getName());
        if (logger.isInfoEnabled(marker)) {
            logger.info(marker, "[METRIC] END  {} - {} took {}ms tags={}",
                    context.getName(), context.getSpanName(), context.getDuration(), context.getMetricTags());
        }
    }

    @Override
    public void onError(ObservationContext context, Throwable error) {
        // Errors are logged without a level check; the throwable after the four placeholder
        // arguments is taken by SLF4J as the exception, so its stack trace is printed too.
        logger.error(MarkerFactory.getMarker(context.getName()), "[METRIC] {} error:{}\n took {}ms tags={}", context.getName(), error.getMessage(), context.getDuration(), context.getMetricTags(), error);
    }
}
