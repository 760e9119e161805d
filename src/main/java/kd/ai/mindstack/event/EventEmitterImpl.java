/*
 * Delivers named events to listeners and lets whole emitters be merged into a host. Listeners are
 * stored as wrappers keyed by event name, and onAny uses the key "*". merge copies another
 * emitter's context entries and listeners into this one and records exactly what it copied. It
 * then points the other emitter's delegator here, so that emitter's on, once, off, emit and
 * context calls forward to the host, through chains of merges up to the top. unMerge removes only
 * the recorded copies, clears delegators and recurses into the emitters merged below it.
 */
package kd.ai.mindstack.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class EventEmitterImpl implements EventEmitter {

    private final EventContext context;

    /**
     * Wrappers per event name that emit delivers to; the key "*" holds onAny listeners, which run
     * for every event.
     */
    private final Map<String, List<ListenerWrapper>> listeners;
    /**
     * Listeners run for every event, in list order and ahead of the named lists.
     */
    private final List<EventListener> allEventListeners;

    /**
     * Per event, the wrappers copied in by merge, so unMerge can remove exactly those and keep
     * wrappers registered on this emitter itself.
     */
    private final Map<String, List<ListenerWrapper>> listenersFromMerge;
    /**
     * All-event listeners copied in by merge, kept so unMerge removes only those.
     */
    private final List<EventListener> allEventListenersFromMerge;

    /**
     * Emitters merged into this one, kept so unMerge can recurse into them.
     */
    private final List<EventEmitterImpl> mergeEmitters;

    EventEmitterImpl() {
        this.context = new EventContext();
        this.listeners = new ConcurrentHashMap<>();
        this.allEventListeners = new ArrayList<>();
        this.listenersFromMerge = new ConcurrentHashMap<>();
        this.allEventListenersFromMerge = new ArrayList<>();
        this.mergeEmitters = new ArrayList<>();
    }

    /**
     * Host that every call is forwarded to after this emitter is merged; null while it works on
     * its own.
     */
    private EventEmitter delegator = null;
    /**
     * Set by EventBusImpl to its own id and read back through the getter.
     */
    private long eventBusId;

    /**
     * 设置 EventBus ID。
     *
     * @param eventBusId EventBus ID。
     */
    public void setEventBusId(long eventBusId) {
        this.eventBusId = eventBusId;
    }

    /**
     * 获取 EventBus ID。
     *
     * @return 返回 EventBus ID。
     */
    public long getEventBusId() {
        // A merged emitter answers with its host's id, as context() does, so an agent joined by
        // connect finds the bus.
        return this.delegator != null ? ((EventEmitterImpl) this.delegator).getEventBusId() : this.eventBusId;
    }

    /**
     * 合并传递进来的 otherEmitter 内容到当前 EventEmitter 之中。
     * <p>
     * 一旦调用合并之后，[ListenerWrapper列表] 和 [EventListeners列表] 以及 [context] 将会全部合并，
     * context 中当前已存在的键保留当前的值。
     * <p>
     * 包括 otherEmitter 所有的数据内容，e.g.事件监听器，上下文变量等。
     * <p>
     * 一旦合并成功，后续所有的 on(listener)、emit(data)、onAny(listener)、context 相关的操作全部以当前宿主为基准点。
     * 不是以 otherEmitter 为基准点。
     * <p>
     * 并且在 otherEmitter 上执行的 emit(data) 操作，会将该次 emit 操作的接力棒传递给当前宿主。
     * <p>
     * 如果当前宿主也被合并到了其它 EventEmitter，那么该次调用也会将接力棒直接传递给最顶层的宿主。
     * <p>
     * 所有的层级合并都会默认进行传递，最终传递到顶层。
     * <p>
     * 最后 otherEmitter 将不再具备任何功能，它唯一的存在意义，就是等待 unMerge 的调用
     *
     * @param otherEmitter 需要合并到自身的 EventEmitter
     */
    public void merge(EventEmitterImpl otherEmitter) {
        // 首先将上下文变量全部复制
        for (Map.Entry<String, Object> entry : otherEmitter.context().data.entrySet()) {
            if (!this.context.data.containsKey(entry.getKey()))
                this.context.data.put(entry.getKey(), entry.getValue());
        }
        // 然后将所有的 listeners 全部复制
        for (Map.Entry<String, List<ListenerWrapper>> entry : otherEmitter.listeners.entrySet()) {
            String eventName = entry.getKey();
            // Wrappers are shared, not copied, and ListenerWrapper keeps Object equality, so
            // contains matches by identity. Merging the same emitter twice therefore adds no
            // wrapper the second time, and mergeList gets only wrappers actually added.
            List<ListenerWrapper> curList = this.listeners.computeIfAbsent(eventName, k -> new ArrayList<>());
            List<ListenerWrapper> mergeList = this.listenersFromMerge.computeIfAbsent(eventName, k -> new ArrayList<>());
            for (ListenerWrapper listener : entry.getValue()) {
                if (!curList.contains(listener)) {
                    curList.add(listener);
                    mergeList.add(listener);
                }
            }
        }
        // 将全监听者也全部复制
        for (EventListener listener : otherEmitter.allEventListeners) {
            if (!this.allEventListeners.contains(listener)) {
                this.allEventListeners.add(listener);
                this.allEventListenersFromMerge.add(listener);
            }
        }
        // 保存下该次 merge 信息
        this.mergeEmitters.add(otherEmitter);
        // 设置接力跳转对象
        otherEmitter.delegator = this;
    }

    /**
     * 针对 merge 操作而设置的逆操作。
     * <p>
     * 如果发生过 merge 操作，通常是为了多 Agent 之间的联合，比如 A 与 B 进行互相之间的响应与监听。
     */
    public void unMerge() {
        // 从增量复制中，找到并且全部删除
        for (Map.Entry<String, List<ListenerWrapper>> item : listenersFromMerge.entrySet()) {
            // Listeners added through a merged emitter after the merge became new host wrappers
            // that were never recorded, so they stay on the host.
            List<ListenerWrapper> ls = listeners.get(item.getKey());
            if (ls != null) {
                ls.removeAll(item.getValue());
            }
        }
        // 清除一系列操作过得印记
        this.listenersFromMerge.clear();

        // 移除 All 类型的监听器
        this.allEventListeners.removeAll(allEventListenersFromMerge);
        this.allEventListenersFromMerge.clear();

        // 断开引用
        this.delegator = null;

        // 同理，继续向下传递逆操作
        for (EventEmitterImpl emitter : mergeEmitters) {
            // Each merged emitter gets its delegator cleared here and undoes its own merges in
            // turn.
            emitter.unMerge();
        }
        this.mergeEmitters.clear();
    }

    @Override
    public EventEmitter on(String event, EventListener listener) {
        // Forwarding stores the registration on the top host, so it stays with the host after
        // unMerge.
        if (this.delegator != null) {
            this.delegator.on(event, listener);
        } else {
            // Every call wraps the listener anew, so registering the same listener twice makes it
            // run twice per emit.
            listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(new ListenerWrapper(listener, false));
        }
        return this;
    }

    @Override
    public EventEmitter once(String event, EventListener listener) {
        if (this.delegator != null) {
            this.delegator.once(event, listener);
        } else {
            listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(new ListenerWrapper(listener, true));
        }
        return this;
    }

    @Override
    public EventEmitter off(String event, EventListener listener) {
        if (this.delegator != null) {
            this.delegator.off(event, listener);
        } else {
            List<ListenerWrapper> list = listeners.get(event);
            if (list != null) {
                // Matches by the listener's equals rather than wrapper identity, so every wrapper
                // for it goes, once wrappers included; onAny listeners are removed with event "*".
                list.removeIf(wrapper -> wrapper.listener.equals(listener));
            }
            removeFromMerged(event, wrapper -> wrapper.listener.equals(listener));
        }
        return this;
    }

    /**
     * Returns false only when the event is cancelled, before or during delivery; an event with no
     * listeners returns true.
     */
    @Override
    public boolean emit(String event, Event arg) {
        // 如果当前事件已经被取消，则中断执行流程
        if (arg.isCancelled())
            return false;
        // 如果当前 EventEmitter 被代理了，则将整个事件交给代理后的对象进行执行。
        if (this.delegator != null)
            return this.delegator.emit(event, arg);

        // 首先通知所有的监听者，所有事件
        for (EventListener al : allEventListeners) {
            // All-event listeners run first, so a cancel here keeps the named and "*" listeners
            // from running.
            al.handle(event, arg);
            // 中间解除了，则直接返回
            if (arg.isCancelled())
                return false;
        }
        // 将所有的监听者，以及全监听者进行合并
        // 然后遍历所有进行回调执行
        List<ListenerWrapper> list = listeners.get(event);
        // Listeners for "*" run after the named ones; emitting the event named "*" reads the same
        // list twice, so each of its listeners runs twice.
        List<ListenerWrapper> anyList = listeners.get("*");
        if ((list != null && !list.isEmpty()) || (anyList != null && !anyList.isEmpty())) {
            // Delivery walks this snapshot. A listener that calls on or off during handle changes
            // the stored lists without disturbing the loop, and a listener added that way first
            // runs on the next emit.
            List<ListenerWrapper> all = new ArrayList<>();
            if (list != null && !list.isEmpty()) {
                all.addAll(list);
            }
            if (anyList != null && !anyList.isEmpty()) {
                all.addAll(anyList);
            }
            Iterator<ListenerWrapper> iterator = all.iterator();
            while (iterator.hasNext()) {
                ListenerWrapper wrapper = iterator.next();
                wrapper.listener.handle(event, arg);
                // 如果当前监听器只执行一次，则执行完之后将其移除
                if (wrapper.once) {
                    // A once wrapper is dropped only after its handler returns, even if the
                    // handler cancels. If the handler throws, the wrapper stays and runs again
                    // next time.
                    iterator.remove();
                    if (list != null) {
                        list.remove(wrapper);
                    }
                    if (anyList != null) {
                        anyList.remove(wrapper);
                    }
                    removeFromMerged(event, w -> w == wrapper);
                    removeFromMerged("*", w -> w == wrapper);
                }
                // 中间解除了，则直接返回
                if (arg.isCancelled())
                    return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Removes the matching wrappers for the event from the emitters merged below this one as well,
     * so a listener removed on the host does not come back to them with unMerge.
     */
    private void removeFromMerged(String event, Predicate<ListenerWrapper> filter) {
        for (EventEmitterImpl emitter : mergeEmitters) {
            List<ListenerWrapper> list = emitter.listeners.get(event);
            if (list != null) {
                list.removeIf(filter);
            }
            emitter.removeFromMerged(event, filter);
        }
    }

    @Override
    public EventEmitter onAny(EventListener listener) {
        return on("*", listener);
    }

    @Override
    public EventContext context() {
        // Resolving to the top host means every merged emitter reads and writes the one shared
        // context.
        if (this.delegator != null) {
            return this.delegator.context();
        }
        return this.context;
    }

    /**
     * Keeps Object identity for equality, which merge's contains check and unMerge's removeAll
     * rely on.
     */
    private static class ListenerWrapper {

        final EventListener listener;
        final boolean once;

        ListenerWrapper(EventListener listener, boolean once) {
            this.listener = listener;
            this.once = once;
        }
    }

    /**
     * 当前 EventEmitter 是否参与了合并（合并了其它 EventEmitter，或已合并到它方）。
     *
     * @return 如果没有发生过 merge 的情况下则为 false
     */
    public boolean isMerged() {
        // True for a host holding merged emitters and for an emitter merged into a host; unMerge
        // resets both states.
        return !this.mergeEmitters.isEmpty() || this.delegator != null;
    }
}
