/*
 * Callback given the event name and the event; calling cancel on the event stops later listeners.
 */
package kd.ai.mindstack.event;

@FunctionalInterface
public interface EventListener {
    void handle(String event, Event arg);
}
