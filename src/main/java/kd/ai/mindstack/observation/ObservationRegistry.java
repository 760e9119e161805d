/*
 * A mutable list of observation handlers, shared by every Observation it creates.
 */
package kd.ai.mindstack.observation;

import java.util.ArrayList;
import java.util.List;

public final class ObservationRegistry {
	
	private final List<ObservationHandler> handlers = new ArrayList<>();

	/**
	 * 注册handler。
	 * 
	 * @param handler 观测处理器。
	 * @return 当前实例。
	 */
	public ObservationRegistry registerHandler(final ObservationHandler handler) {
		// Keeps insertion order and duplicates, so a handler added twice is notified twice.
		handlers.add(handler);
        return this;
	}

	/**
	 * 创建观测器。
	 * 
	 * @param metricName 度量名称。
	 * @return 观测器。
	 */
	public Observation createObservation(final String metricName) {
		return new Observation(metricName, this);
	}

	List<ObservationHandler> getHandlers() {
		// Returns the live list, not a copy, so Observation sees every later registration.
		return handlers;
	}

}
