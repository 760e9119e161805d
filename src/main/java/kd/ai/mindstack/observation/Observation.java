/*
 * Runs a business action under observation, recording start and end times in one
 * ObservationContext. It notifies every registry handler on start, stop and error, after first
 * adding handlers built by the current agent context, which leave the registry again when this
 * observation ends. observe stops by itself when the action returns, while observeManualStop
 * leaves stopping to a handle. Failures always reach onError and are rethrown through
 * ExceptionUtil.
 */
package kd.ai.mindstack.observation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.engine.AgentContextImpl;
import kd.ai.mindstack.utils.ExceptionUtil;

public final class Observation {

    /**
     * One context per instance, so reusing an Observation for several runs overwrites the same
     * times and tags.
     */
    private final ObservationContext context;
    
    /**
     * Shared with every Observation the registry creates, so handlers registered on it reach all
     * of them.
     */
    private final ObservationRegistry registry;

    /**
     * 创建一个度量实例
     * 
     * @param metricName 度量名称。
     * @param registry 观察注册器。
     */
    public Observation(final String metricName, final ObservationRegistry registry) {
        context = new ObservationContext(metricName);
        this.registry = registry;
    }

	/**
	 * 设置链路名称。
	 * 
	 * @param spanName 链路名称。
	 * @return 当前实例。
	 */
    public Observation spanName(final String spanName) {
        context.setSpanName(spanName);
        return this;
    }

	/**
	 * 设置标签。
	 * 
	 * @param key   键。
	 * @param value 值。
	 * @return 当前实例。
	 */
    public Observation tag(final String key, final Object value) {
        context.setTag(key, value);
        return this;
    }

	/**
	 * 设置标签集合。
	 * 
	 * @param tags 标签集合。
	 * @return 当前实例。
	 */
    public Observation tags(final Map<String, Object> tags) {
        context.setTags(tags);
        return this;
    }

	/**
	 * 观察业务方法。
	 * 
	 * @param action 业务方法。
	 * @return 业务方法的返回值。
	 */
    public <T> T observe(final Function<ObservationContext, T> action) {
        // Must run before onStart so that context-specific handlers also see the start event.
        final List<ObservationHandler> custom = registerCustomObservationHandler();
        try {
            // Handlers' onStart runs before the start time is recorded, so getStartTime is still
            // null inside onStart here.
            registry.getHandlers().forEach(h -> h.onStart(context));
            context.setStartTime(System.currentTimeMillis());
            final T result = action.apply(context);
            context.setEndTime(System.currentTimeMillis());
            registry.getHandlers().forEach(h -> h.onStop(context));
            return result;
        } catch (final Throwable e) {
            // Any Throwable ends here, including one from a handler's onStart or onStop. The end
            // time is set before onError, so duration exists whenever a start time was recorded.
            context.setEndTime(System.currentTimeMillis());
            registry.getHandlers().forEach(h -> h.onError(context, e));
            throw ExceptionUtil.wrapAsRuntimeException(e);
        } finally {
            custom.removeIf(registry.getHandlers()::remove);
        }
    }

    /**
     * 观察业务方法。
     * 
     * @param action 业务方法。
     */
    public void observe(final Runnable action) {
        observe(context -> {
			action.run();
			return null;
		});
    }

	/**
	 * 观察业务方法（手动停止）。
	 * 
	 * @param action     业务方法。
	 * @param stopHandle 停止句柄。
	 * @return 业务方法的返回值。
	 */
    public <T> T observeManualStop(final Function<ObservationContext, T> action,
            final AtomicReference<ObservationStopHandle> stopHandle) {
        final List<ObservationHandler> custom = registerCustomObservationHandler();
        try {
            // The handle is published before the action runs, so the action itself can stop the
            // observation. On success nothing here calls onStop; the caller must invoke the
            // handle.
            stopHandle.set(() -> {
                context.setEndTime(System.currentTimeMillis());
                registry.getHandlers().forEach(h -> h.onStop(context));
                custom.removeIf(registry.getHandlers()::remove);
            });
            // Unlike observe, the start time is set before onStart here.
            context.setStartTime(System.currentTimeMillis());
            registry.getHandlers().forEach(h -> h.onStart(context));
            return action.apply(context);
        } catch (final Throwable e) {
            context.setEndTime(System.currentTimeMillis());
            registry.getHandlers().forEach(h -> h.onError(context, e));
            custom.removeIf(registry.getHandlers()::remove);
            throw ExceptionUtil.wrapAsRuntimeException(e);
        }
    }

    /**
     * 观察业务方法（手动停止）。
     * 
     * @param action             业务方法。
     * @param observationStopHandle 停止句柄。
     */
    public void observeManualStop(final Runnable action,
            final AtomicReference<ObservationStopHandle> observationStopHandle) {
        observeManualStop(context -> {
			action.run();
			return null;
		}, observationStopHandle);
    }

    @SuppressWarnings("unchecked")
    private List<ObservationHandler> registerCustomObservationHandler() {
        // 注册自定义处理器, 返回本次注册的处理器, 观测结束时各自从 registry 移除一次.
        final List<ObservationHandler> custom = new ArrayList<>();
        final AgentContext ctx = AgentContext.current();
        // Outside an agent context no extra handlers are added.
        if (ctx != null) {
            final List<Function<ObservationContext, ObservationHandler>> list = ((AgentContextImpl) ctx)
                    .getObservationHandlerFactoryList();
            if (!list.isEmpty()) {
                for (final Function<ObservationContext, ObservationHandler> factory : list) {
                    // Each factory receives this observation's context and may return null to add
                    // nothing.
                    final ObservationHandler handler = factory.apply(context);
                    if (handler != null) {
                        registry.registerHandler(handler);
                        custom.add(handler);
                    }
                }
            }
        }
        return custom;
    }

}
