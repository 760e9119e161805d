/*
 * Callback interface for observation lifecycle events. Its default error path tags the context,
 * runs onStop and logs the failure under a marker named after the metric.
 */
package kd.ai.mindstack.observation;

import kd.ai.mindstack.observation.log.Logable;

import org.slf4j.MarkerFactory;

/**
 * 抽象观测处理器。
 */
public interface ObservationHandler extends Logable {
	/**
	 * 开始时触发。
	 * 
	 * @param context 观测上下文。
	 */
	void onStart(ObservationContext context);

	/**
	 * 结束时触发。
	 * 
	 * @param context 观测上下文。
	 */
	void onStop(ObservationContext context);

	/**
	 * 出现异常时触发。
	 * 
	 * @param context 观测上下文。
	 * @param throwable 异常。
	 */
	default void onError(final ObservationContext context, final Throwable throwable) {
        // Sets the error tag before onStop so that stop handling can see the failure message.
        context.setTag("error", throwable.getMessage());
        onStop(context);
        // 输出日志.
        logger.error(MarkerFactory.getMarker(context.getName()), "{} error: {}", context.getName(),
				throwable.getMessage(), throwable);
    }

}
