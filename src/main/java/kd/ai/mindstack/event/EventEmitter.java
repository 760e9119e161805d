/*
 * Declares a publisher of named events. Listeners register per event name, for all events, or for
 * one call only, and emit reports whether delivery finished without a cancel.
 */
package kd.ai.mindstack.event;

public interface EventEmitter {

    static EventEmitter create() {
        return new EventEmitterImpl();
    }

    EventEmitter on(String event, EventListener listener);

    EventEmitter onAny(EventListener listener);

    EventEmitter once(String event, EventListener listener);

    EventEmitter off(String event, EventListener listener);

    boolean emit(String event, Event arg);

    EventContext context();
}
