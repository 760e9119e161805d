/*
 * Covers structured reasoning rounds, an interrupt answered from the console, pausing, resuming
 * and stopping a session's SafePoint, and looking sessions up by id, all against StandIn.model().
 * The assertions expect that model to echo the prompt, so text appended to a prompt scripts the
 * model's reply. The number of model rounds is read as the growth of StandIn.SERVER.requests()
 * across a call. The Slow tool and the static latches ENTERED and RELEASE hold an agent inside a
 * tool while the test pauses or stops it, so startWork resets them before each such call.
 */
package kd.ai.mindstack.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.StandIn;
import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.lifecycle.interrupt.DefaultInterrupt;
import kd.ai.mindstack.agent.lifecycle.interrupt.channel.ConsoleInterruptChannel;
import kd.ai.mindstack.agent.lifecycle.interrupt.notifier.InterruptSession;
import kd.ai.mindstack.agent.lifecycle.safepoint.SafePoint;
import kd.ai.mindstack.agent.lifecycle.safepoint.Status;
import kd.ai.mindstack.agent.lifecycle.session.AgentSession;
import kd.ai.mindstack.agent.reasoner.Reasoners;
import kd.ai.mindstack.agent.spec.annotation.Agent;
import kd.ai.mindstack.agent.spec.annotation.Message;
import kd.ai.mindstack.agent.spec.annotation.Tool;
import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.exception.AgentInteractException;

class ReasoningLifecycleTest {

    public interface Thinker {
        @Agent(user = @Message("{{text}}"))
        String chat(String text);
    }

    /**
     * Builds a fenced JSON reply holding one step with the given nextAction. Because the prompt is
     * echoed, appending this text makes the reasoning round return that step.
     */
    private static String steps(String nextAction) {
        return "```json\n{\"steps\": [{\"title\": \"look\", \"reasoning\": \"2 + 2 is 4\", \"nextAction\": \""
                + nextAction + "\"}]}\n```";
    }

    @Test
    void structuredReasoningRunsRoundsUntilFinalAnswerOrTheLimit() {
        Thinker thinker = MindStack.agentBuilder(Thinker.class).model(StandIn.model())
                .reasoner(Reasoners.STRUCTURED_REASONER).build();
        int before = StandIn.SERVER.requests().size();
        // FINAL_ANSWER ends reasoning after one round, so two requests are expected: the round and
        // the answer.
        String answer = thinker.chat("What is 2 + 2?\n" + steps("FINAL_ANSWER"));
        assertTrue(answer.contains("2 + 2 is 4"), answer);
        assertEquals(2, StandIn.SERVER.requests().size() - before, "one reasoning round and the answer");
        var round = StandIn.SERVER.requests().get(before);
        // The first request's system message asks for 1 to 10 steps and sets a JSON object format;
        // the answering request then carries the reason_step record.
        assertTrue(round.getJSONArray("messages").getJSONObject(0).getString("content").contains("1 to 10 reasoning steps"));
        assertEquals("object", round.getJSONObject("format").getString("type"));
        assertTrue(StandIn.SERVER.requests().get(before + 1).getJSONArray("messages").toString().contains("reason_step"));

        before = StandIn.SERVER.requests().size();
        // CONTINUE never finishes, so rounds run up to reasoningMaxSteps plus one answer request;
        // a limit of 5 would give 6 requests.
        thinker.chat("Keep going\n" + steps("CONTINUE"));
        int rounds = DefaultConfiguration.get().reasoningMaxSteps();
        assertEquals(rounds + 1, StandIn.SERVER.requests().size() - before);
    }

    @Test
    void structuredReasoningAnswersAfterARoundWithoutSteps() {
        Thinker thinker = MindStack.agentBuilder(Thinker.class).model(StandIn.model())
                .reasoner(Reasoners.STRUCTURED_REASONER).build();
        int before = StandIn.SERVER.requests().size();
        // An empty steps list stops reasoning after that one round.
        thinker.chat("What is 2 + 2?\n```json\n{\"steps\": []}\n```");
        assertEquals(2, StandIn.SERVER.requests().size() - before, "the empty round and the answer");
    }

    public interface Asking {
        @Agent(user = @Message("{{text}}"))
        String chat(String text);

        @Tool(description = "Asks the user to confirm")
        default String confirm() throws ExecutionException, InterruptedException {
            // interrupt returns a future, and get blocks the tool until the channel supplies an
            // answer.
            return "user said " + AgentContext.current().getInterrupt().interrupt("Proceed?").get();
        }
    }

    @Test
    void interruptWaitsForTheConsoleAnswer() {
        // System.in is swapped for a one-line input that ConsoleInterruptChannel reads, then
        // restored in finally so that later code sees the original stream.
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("yes please\n".getBytes(StandardCharsets.UTF_8)));
        try {
            Asking agent = MindStack.agentBuilder(Asking.class).model(StandIn.model())
                    .interrupt(new DefaultInterrupt(new ConsoleInterruptChannel("req-ask"))).build();
            assertEquals("\"user said yes please\"", agent.chat("please confirm"));
        } finally {
            System.setIn(in);
        }
    }

    @Test
    void interruptSessionIdsKeepAnIpv6NodeApart() {
        // The node is an IPv6 address full of colons. After the round trip through toFullId and
        // parse, the node and the request id must both come back whole.
        InterruptSession session = InterruptSession.parse(new InterruptSession("fd00::2", "req-ask").toFullId());
        assertTrue(session.isLocal("fd00::2"));
        assertEquals("req-ask", session.getRequestId());
    }

    public interface Slow {
        @Agent(user = @Message("{{text}}"))
        String chat(String text);

        @Tool(description = "Works for a while")
        default String work() throws InterruptedException {
            // ENTERED tells the test that the tool body has started; the wait on RELEASE is
            // bounded at five seconds.
            ENTERED.countDown();
            RELEASE.await(5, TimeUnit.SECONDS);
            return "worked";
        }
    }

    /**
     * The latches are static so the interface's default tool method can reach them; startWork
     * replaces them before each call.
     */
    static CountDownLatch ENTERED;
    static CountDownLatch RELEASE;

    private static void awaitPaused(SafePoint safePoint) throws InterruptedException {
        // Polls up to 100 times at 20 ms each, about two seconds in all, then asserts the pause
        // really took hold.
        for (int i = 0; i < 100 && safePoint.getStatus() != Status.PAUSED; i++) {
            Thread.sleep(20);
        }
        assertEquals(Status.PAUSED, safePoint.getStatus());
    }

    private static CompletableFuture<String> startWork(Slow agent) throws InterruptedException {
        ENTERED = new CountDownLatch(1);
        RELEASE = new CountDownLatch(1);
        // chat runs on another thread so the test thread can pause or stop it; startWork returns
        // only once the tool has been entered.
        CompletableFuture<String> call = CompletableFuture.supplyAsync(() -> agent.chat("do the work"));
        assertTrue(ENTERED.await(5, TimeUnit.SECONDS));
        return call;
    }

    @Test
    void safePointHoldsTheAgentUntilResumedOrStops() throws Exception {
        Slow agent = MindStack.agentBuilder(Slow.class).model(StandIn.model()).build();
        SafePoint safePoint = AgentContext.of(agent).getSession().getSafePoint();

        CompletableFuture<String> call = startWork(agent);
        // Pause is requested while the tool runs. Releasing the tool lets the agent reach its safe
        // point and wait there, so the call is not done until resume.
        safePoint.pause();
        RELEASE.countDown();
        awaitPaused(safePoint);
        assertFalse(call.isDone());
        safePoint.resume();
        assertEquals("\"worked\"", call.get(5, TimeUnit.SECONDS));

        CompletableFuture<String> stopped = startWork(agent);
        // Stop during the tool makes the call fail; the AgentInteractException arrives wrapped in
        // an ExecutionException.
        safePoint.stop();
        RELEASE.countDown();
        ExecutionException e = assertThrows(ExecutionException.class, () -> stopped.get(5, TimeUnit.SECONDS));
        assertInstanceOf(AgentInteractException.class, e.getCause());
    }

    @Test
    void stopEndsAPausedAgent() throws Exception {
        Slow agent = MindStack.agentBuilder(Slow.class).model(StandIn.model()).build();
        SafePoint safePoint = AgentContext.of(agent).getSession().getSafePoint();
        CompletableFuture<String> call = startWork(agent);
        safePoint.pause();
        RELEASE.countDown();
        awaitPaused(safePoint);
        // Stop also ends an agent that is already paused, instead of leaving it waiting for
        // resume.
        safePoint.stop();
        ExecutionException e = assertThrows(ExecutionException.class, () -> call.get(5, TimeUnit.SECONDS));
        assertInstanceOf(AgentInteractException.class, e.getCause());
    }

    @Test
    void sessionsAreKeptById() {
        // The same sessionId returns the same session object from the session manager, so
        // attributes put through one agent are seen by another. A different id gets a separate,
        // empty session.
        Thinker first = MindStack.agentBuilder(Thinker.class).model(StandIn.model()).sessionId(4242L).build();
        AgentSession session = AgentContext.of(first).getSession();
        session.getAttributes().put("user", "ann");
        Thinker again = MindStack.agentBuilder(Thinker.class).model(StandIn.model()).sessionId(4242L).build();
        Thinker other = MindStack.agentBuilder(Thinker.class).model(StandIn.model()).sessionId(4243L).build();

        assertSame(session, DefaultConfiguration.get().sessionManager().getSession(4242L));
        assertEquals("ann", AgentContext.of(again).getSession().getAttributes().get("user"));
        assertNotSame(session, AgentContext.of(other).getSession());
        assertNull(AgentContext.of(other).getSession().getAttributes().get("user"));
    }
}
