/*
 * Declares the shared channel that joins the emitters of several agent instances. create builds
 * and registers a bus, and get finds one by id. connect folds each agent's emitter into the bus
 * emitter, and close undoes that folding and drops the registration. Being AutoCloseable, a bus
 * fits in try-with-resources.
 */
package kd.ai.mindstack.event;

/**
 * 多个 Agent 实例之间的通信桥梁。
 * <p>
 * Agent 由 {@link EventEmitter} 构建多种功能，为了让多个 Agent 实例进行通信，所以需要用到 EventBus。
 * <p>
 * 所以 EventBus 连接多个提供了 EventEmitter 的对象，让它们的 EventEmitter 可以进行联合通信。
 *
 */
public interface EventBus extends AutoCloseable {

    /**
     * 获取一个 EventBus 实例
     */
    static EventBus create() {
        return new EventBusImpl();
    }

    /**
     * 获取一个 EventBus 实例
     *
     * @param id 自定义 id
     */
    static EventBus create(long id) {
        return new EventBusImpl(id);
    }

    /**
     * 根据 id 获取已创建的 EventBus 实例
     *
     * @param id 获取的 eventBusId
     * @return 如果对应的 eventBus 不存在，则返回 null。
     */
    static EventBus get(long id) {
        return EventBusImpl.get(id);
    }

    /**
     * 获取 EventBus 的唯一标识
     */
    long id();

    /**
     * 连接多个 Agent 实例
     * <p>
     * 该方法里面的对象，必须是 Agent 的实例。
     *
     * @param agentInstances 各种 Agent 实例
     */
    EventBus connect(Object... agentInstances);

    /**
     * 获取 EventEmitter
     */
    EventEmitter emitter();

    /**
     * 关闭 EventBus
     */
    @Override
    void close();
}
