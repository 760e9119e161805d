/*
 * Registers each bus in a static map keyed by its id when it is built, and removes it on close.
 * The bus owns one emitter that absorbs the emitters of connected agents through merge. After
 * that, listeners added and events emitted on any connected agent all route to this one emitter.
 */
package kd.ai.mindstack.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.config.DefaultConfiguration;

final class EventBusImpl implements EventBus {

    /**
     * 存储着当前已创建的所有 EventBus
     */
    private static final Map<Long, EventBus> eventBusInstanceMap = new ConcurrentHashMap<>();

    /**
     * 获取 EventBus 实例
     */
    static EventBus get(long id) {
        return eventBusInstanceMap.get(id);
    }

    /**
     * EventEmitter 是该 EventBus 的主要核心，它是基础的基础
     */
    private final EventEmitterImpl emitter;

    /**
     * EventBus 的唯一标识
     */
    private final long id;

    EventBusImpl() {
        this(DefaultConfiguration.get().genLongId());
    }

    /**
     * A second bus built with the same id overwrites the map entry, so get returns the newer bus,
     * and closing either one removes the entry.
     */
    EventBusImpl(long id) {
        this.emitter = (EventEmitterImpl) EventEmitter.create();
        this.id = id;
        this.emitter.setEventBusId(id);
        eventBusInstanceMap.put(id, this);
    }

    @Override
    public long id() {
        return id;
    }

    @Override
    public EventBus connect(Object... agentInstances) {
        for (Object agentInstance : agentInstances) {
            AgentContext context = AgentContext.of(agentInstance);
            // Each agent's emitter must be an EventEmitterImpl or this cast throws, leaving agents
            // earlier in the array already merged.
            this.emitter.merge((EventEmitterImpl) context.getEventEmitter());
        }
        return this;
    }

    @Override
    public EventEmitter emitter() {
        return emitter;
    }

    @Override
    public void close() {
        // Unregistering comes first, so get stops finding the bus before its merged emitters are
        // detached.
        eventBusInstanceMap.remove(id);
        emitter.unMerge();
    }
}
