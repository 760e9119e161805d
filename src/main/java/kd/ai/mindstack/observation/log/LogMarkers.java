/*
 * Shared SLF4J markers that tag interceptor request and response log lines, so logging
 * configuration can filter or route them separately.
 */
package kd.ai.mindstack.observation.log;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * 日志Marker定义类
 */
public final class LogMarkers {

    private LogMarkers() {
    }

    /**
     * 拦截器请求日志Marker
     */
    public static final Marker INTERCEPTOR_REQUEST = MarkerFactory.getMarker("REQUEST");

    /**
     * 拦截器响应日志Marker
     */
    public static final Marker INTERCEPTOR_RESPONSE = MarkerFactory.getMarker("RESPONSE");

}
