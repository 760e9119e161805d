/*
 * Single-method handle through which observeManualStop lets callers end an observation later.
 */
package kd.ai.mindstack.observation;

/**
 * 观测停止句柄，用于手动停止观测。
 */
@FunctionalInterface
public interface ObservationStopHandle {
	void stop();
}
