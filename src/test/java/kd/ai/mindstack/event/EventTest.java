/*
 * Events: an emitter's on/once/off/onAny/emit, and a bus that carries an event from one agent to
 * another agent's @OnEvent method.
 */
package kd.ai.mindstack.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.StandIn;
import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.spec.annotation.Agent;
import kd.ai.mindstack.agent.spec.annotation.Message;
import kd.ai.mindstack.agent.spec.annotation.OnEvent;

class EventTest {

    @Test
    void emitterDeliversToNamedOnceAndAnyListenersUntilRemovedOrCancelled() {
        EventEmitter emitter = MindStack.eventEmitter();
        List<String> seen = new ArrayList<>();
        // The listener is kept in a variable so that off can remove this exact instance.
        EventListener named = (event, arg) -> seen.add("on " + event + arg);
        emitter.on("a", named)
                .once("a", (event, arg) -> seen.add("once " + event + arg))
                .onAny((event, arg) -> seen.add("any " + event + arg))
                .on("stop", (event, arg) -> arg.cancel());

        // Event 1 reaches the named, once and any listeners in registration order, and emit
        // returns true because nothing cancelled it.
        assertTrue(emitter.emit("a", Event.of(1)));
        emitter.off("a", named);
        // With named removed and once already used, "a" now reaches only the any listener.
        emitter.emit("a", Event.of(2));
        emitter.emit("b", Event.of(3));
        // The expected list has no any entry for "stop", so the cancelled event did not reach the
        // any listener.
        assertFalse(emitter.emit("stop", Event.of(4)));
        assertEquals(List.of("on a1", "once a1", "any a1", "any a2", "any b3"), seen);
    }

    public interface Listener {
        @Agent(user = @Message("{{text}}"))
        String chat(String text);

        /**
         * Each call adds the bus to the event's list, which lets a test count the calls and check
         * which bus was passed.
         */
        @SuppressWarnings("unchecked")
        @OnEvent("ping")
        default void onPing(Event event, EventBus bus) {
            ((List<Object>) event.getData()).add(bus);
        }
    }

    @Test
    void busCarriesAnEventFromOneAgentToAnothersOnEventMethod() {
        Listener listener = MindStack.agentBuilder(Listener.class).model(StandIn.model()).build();
        Listener sender = MindStack.agentBuilder(Listener.class).model(StandIn.model()).build();
        List<Object> received = new ArrayList<>();
        // Emitting on the sender's emitter reaches both connected agents, the sender included, so
        // the list gets two entries; try-with-resources closes the bus afterwards.
        try (EventBus bus = EventBus.create().connect(listener, sender)) {
            AgentContext.of(sender).getEventEmitter().emit("ping", Event.of(received));
            assertEquals(2, received.size(), "each connected agent's @OnEvent method ran once");
            assertSame(bus, received.get(0));
        }
    }

    @Test
    void agentsOwnOnEventMethodListensOnTheEmitterItIsBuiltWith() {
        EventEmitter emitter = EventEmitter.create();
        // The agent's @OnEvent method is registered on the emitter it was built with, so one emit
        // there calls it once.
        MindStack.agentBuilder(Listener.class).model(StandIn.model()).eventEmitter(emitter).build();
        List<Object> received = new ArrayList<>();
        emitter.emit("ping", Event.of(received));
        assertEquals(1, received.size());
    }

    @Test
    void listenersRemovedWhileOnABusStayRemovedAfterItCloses() {
        Listener agent = MindStack.agentBuilder(Listener.class).model(StandIn.model()).build();
        EventEmitter emitter = AgentContext.of(agent).getEventEmitter();
        List<String> seen = new ArrayList<>();
        EventListener named = (event, arg) -> seen.add("on " + event);
        // The listeners are registered on the agent's emitter before it is connected to a bus.
        emitter.once("a", (event, arg) -> seen.add("once " + event)).on("b", named);
        try (EventBus bus = EventBus.create().connect(agent)) {
            // Emitting "a" through the bus uses up the once listener, and "b" is removed while the
            // bus is still open.
            bus.emitter().emit("a", Event.of(1));
            emitter.off("b", named);
        }
        // After the bus closes, "a" finds no once listener and "b" stays removed, so only the
        // first entry remains.
        emitter.emit("a", Event.of(2));
        emitter.emit("b", Event.of(3));
        assertEquals(List.of("once a"), seen);
    }
}
