/*
 * Exercises the TaskGraph DSL, whose static factories (Task, TaskFn, Sequence, If, While,
 * Parallel, Switch, Retry, Assert) build node trees that execute against a TaskGraph and its
 * shared context. Tests cover planning a graph from model text, control flow with listeners,
 * parallel ordering and failure, retry limits and interruption, the visitor that turns a tree into
 * maps, and JSON output. Most tests create their own graph with MindStack.graph so context values
 * and counters do not carry over between them.
 */
package kd.ai.mindstack.taskgraph;

import static kd.ai.mindstack.taskgraph.TaskGraph.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.StandIn;
import kd.ai.mindstack.exception.TaskGraphAssertException;
import kd.ai.mindstack.taskgraph.node.NodeType;
import kd.ai.mindstack.taskgraph.node.TaskNode;
import kd.ai.mindstack.taskgraph.visitor.TaskNode2MapVisitor;
import kd.ai.mindstack.thread.ThreadExecutors;
import kd.ai.mindstack.utils.ExceptionUtil;
import kd.ai.mindstack.utils.JsonUtil;

public class TaskGraphTest {

    /** Written by the generated graph's last task, so the test can read the context it ran on. */
    public static TaskGraphContext planned;

    @Test
    void plansGraphFromTextThenRunsIt() {
        // 回复形如聊天模型：说明文字加 ```java 代码块（外层四个反引号让替身原样交回）
        String request = "prepare, download if ready else go offline, then init\n````\nHere is the plan:\n```java\n"
                + "Sequence(\n"
                + "    Task(\"prepare\", g -> g.context().set(\"a\", \"ready\")),\n"
                + "    If(g -> \"ready\".equals(g.context().get(\"a\")),\n"
                + "        Task(\"download\", g -> { if (g.context().get(\"a\") != null) { g.context().set(\"b\", \"downloaded\"); } g.context().set(\"c\", \"after block\"); })\n"
                + "    ).Else(\n"
                + "        Task(\"offline\", g -> g.context().set(\"b\", \"offline\"))\n"
                + "    ),\n"
                + "    Task(\"init\", g -> TaskGraphTest.planned = g.context())\n"
                + ")\n```\n````";

        // planAndExecute turns the java block in the model's reply into a graph and runs it; the
        // run can only be observed through the static planned field.
        planAndExecute(request, b -> b.model(StandIn.model()));

        // prepare set a to ready, so If took the download branch; c shows the statement after the
        // inner if block also ran.
        assertEquals("ready", planned.<String>get("a"));
        assertEquals("downloaded", planned.<String>get("b"));
        assertEquals("after block", planned.<String>get("c"));
    }

    @Test
    void runsSequenceIfWhileAndTasksOverGraphContextWithListeners() {
        TaskGraph graph = MindStack.graph("job");
        List<String> seen = new ArrayList<>();
        // The listener records before and after events for each task, nested ones included.
        graph.addListener(new TaskNodeListener() {
            @Override
            public void onBeforeExecute(Task task, TaskGraph g) {
                seen.add("before " + task.name());
            }

            @Override
            public void onAfterExecute(Task task, TaskGraph g) {
                seen.add("after " + task.name());
            }
        });
        // While increments n from 0 up to 3; the If chain then tests >5, ==3 and else in turn, so
        // only three runs.
        Task job = Sequence(
                Task("init", g -> g.context().set("n", 0)),
                While(g -> g.context().<Integer>get("n") < 3,
                        Task("inc", g -> g.context().set("n", g.context().<Integer>get("n") + 1))),
                If(g -> g.context().<Integer>get("n") > 5, Task("big", g -> g.context().set("size", "big")))
                        .ElseIf(g -> g.context().<Integer>get("n") == 3, Task("three", g -> g.context().set("size", "three")))
                        .Else(Task("other", g -> g.context().set("size", "other"))));

        job.execute(graph);

        assertEquals(3, graph.context().<Integer>get("n"));
        assertEquals("three", graph.context().<String>get("size"));
        // The outer Sequence's events wrap all others: its before is first and its after last.
        assertEquals("before " + job.name(), seen.get(0));
        assertEquals("after " + job.name(), seen.get(seen.size() - 1));
        // inc ran exactly three times, once per true loop test.
        assertEquals(3, seen.stream().filter("before inc"::equals).count());
        assertTrue(seen.contains("after three"));
        // Branches that are not taken fire no listener events.
        assertFalse(seen.contains("before big"));
        assertFalse(seen.contains("before other"));
    }

    @Test
    void runsTaskFnParallelSwitchRetryAndAssertNodes() {
        TaskGraph graph = MindStack.graph("kinds");
        // TaskFn's execute returns the function's value, while a Task yields null, as the Parallel
        // result below shows.
        assertEquals(42, TaskFn("answer", g -> 42).execute(graph));

        Task add = Task("add", g -> g.context().counter("n").inc());
        // Both children run, each incrementing the shared counter, and the result array holds one
        // entry per child.
        assertArrayEquals(new Object[] { null, null }, Parallel(add, add).execute(graph));
        assertEquals(2, graph.context().counter("n").get());

        ThreadLocal<String> local = new ThreadLocal<>();
        AtomicInteger cleared = new AtomicInteger();
        // setup and clear run around the child task, so the ThreadLocal set in setup is visible
        // inside the task and removed afterwards.
        ParallelThreadContext threadContext = new ParallelThreadContext() {
            @Override
            public void setup(TaskGraph g) {
                local.set("set up");
            }

            @Override
            public void clear(TaskGraph g) {
                local.remove();
                cleared.incrementAndGet();
            }
        };
        Parallel(threadContext, Task("read", g -> g.context().set("local", local.get()))).execute(graph);
        assertEquals("set up", graph.context().<String>get("local"));
        // clear ran once for the single child.
        assertEquals(1, cleared.get());

        // Counter n is 2 after the Parallel run, so case 2 runs.
        Switch(g -> g.context().counter("n").get())
                .Case(1, Task("one", g -> g.context().set("case", 1)))
                .Case(2, Task("two", g -> g.context().set("case", 2)))
                .execute(graph);
        assertEquals(2, graph.context().<Integer>get("case"));

        Retry(Task("flaky", g -> {
            // inc returns the value before incrementing, so the first run sees 0 and throws; the
            // second succeeds, leaving tries at 2.
            if (g.context().counter("tries").inc() == 0) {
                throw new IllegalStateException("first try fails");
            }
        }), 3, null).execute(graph);
        assertEquals(2, graph.context().counter("tries").get());

        // A passing Assert returns null; a failing one throws TaskGraphAssertException with the
        // hint as its message.
        assertNull(Assert(g -> g.context().counter("n").get() == 2, "n is 2").execute(graph));
        TaskGraphAssertException e = assertThrows(TaskGraphAssertException.class,
                () -> Assert(g -> g.context().get("missing") != null, "missing is set").execute(graph));
        assertEquals("missing is set", e.getMessage());
    }

    @Test
    void interruptStopsARunningGraph() throws Exception {
        TaskGraph graph = MindStack.graph("endless");
        CountDownLatch running = new CountDownLatch(1);
        // The endless While runs on a pool thread; the latch signals that an iteration has started
        // before interrupt is called.
        Future<Object> run = ThreadExecutors.get()
                .submit(() -> While(g -> true, Task("spin", g -> running.countDown())).execute(graph));

        assertTrue(running.await(5, TimeUnit.SECONDS));
        graph.interrupt();

        // interrupt makes the loop throw TaskInterruptedException, which the Future wraps in
        // ExecutionException.
        ExecutionException e = assertThrows(ExecutionException.class, () -> run.get(5, TimeUnit.SECONDS));
        assertInstanceOf(TaskInterruptedException.class, e.getCause());
    }

    @Test
    @SuppressWarnings("unchecked")
    void visitsGraphIntoNestedMapsAndJson() {
        Task graph = Sequence(
                Parallel(Task("p", g -> { })),
                Switch(g -> 1).Case(1, Task("c1", g -> { })).Default(Task("d", g -> { })),
                Retry(Task("r", g -> { }), 2, null),
                Assert(g -> true, "ok"));

        // TaskNode2MapVisitor turns each node into a map with name and type plus kind-specific
        // keys such as tasks, cases, task, attempts and hint.
        Map<String, Object> map = graph.accept(new TaskNode2MapVisitor());

        assertEquals(graph.name(), map.get("name"));
        assertEquals(NodeType.SEQUENCE, map.get("type"));
        List<Map<String, Object>> tasks = (List<Map<String, Object>>) map.get("tasks");
        assertEquals(List.of(NodeType.PARALLEL, NodeType.SWITCH, NodeType.RETRY, NodeType.ASSERT),
                tasks.stream().map(t -> t.get("type")).collect(Collectors.toList()));
        assertEquals("p", ((List<Map<String, Object>>) tasks.get(0).get("tasks")).get(0).get("name"));
        // Switch cases are entries with case and task keys, and the default follows as its own
        // entry under default.
        List<Map<String, Object>> cases = (List<Map<String, Object>>) tasks.get(1).get("cases");
        assertEquals(1, cases.get(0).get("case"));
        assertEquals("c1", ((Map<String, Object>) cases.get(0).get("task")).get("name"));
        assertEquals("d", ((Map<String, Object>) cases.get(1).get("default")).get("name"));
        assertEquals(2, tasks.get(2).get("attempts"));
        assertEquals("ok", tasks.get(3).get("hint"));

        // toString serializes the tree as JSON, with the type as its enum name.
        JSONObject json = JsonUtil.parseObject(graph.toString());
        assertEquals("SEQUENCE", json.getString("type"));
        // Retry's JSON holds its child under task.
        assertEquals("r", json.getJSONArray("tasks").getJSONObject(2).getJSONObject("task").getString("name"));
    }

    @Test
    void retryStopsAtItsAttemptsThenRunsFailTaskOrRethrows() {
        TaskGraph graph = MindStack.graph("retry");
        IllegalStateException failure = new IllegalStateException("always fails");
        Task failing = Task("failing", g -> {
            g.context().counter("tries").inc();
            throw failure;
        });

        // With 3 attempts the failing task runs three times, then the fallback runs instead of an
        // exception being thrown.
        Retry(failing, 3, Task("fallback", g -> g.context().set("fell back", true))).execute(graph);
        assertEquals(3, graph.context().counter("tries").get());
        assertEquals(true, graph.context().<Boolean>get("fell back"));

        // With 0 attempts and no fail task the task still runs once, and its own exception is
        // rethrown unwrapped.
        assertSame(failure, assertThrows(IllegalStateException.class, () -> Retry(failing, 0, null).execute(graph)));
        assertEquals(4, graph.context().counter("tries").get());

        // 线程在任务等待时被中断：停止请求不被当作失败重试，也不转入 fail task
        Task sleeping = Task("sleeping", g -> {
            g.context().counter("runs").inc();
            // Setting the interrupt flag first makes sleep throw at once.
            Thread.currentThread().interrupt();
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ie) {
                // The wrapper keeps InterruptedException as the cause, which the assertion below
                // reads.
                throw ExceptionUtil.wrapAsRuntimeException(ie);
            }
        });
        RuntimeException e = assertThrows(RuntimeException.class, () -> Retry(sleeping, 3, failing).execute(graph));
        assertInstanceOf(InterruptedException.class, e.getCause());
        // runs is 1, so the interrupted task was not retried.
        assertEquals(1, graph.context().counter("runs").get());
    }

    @Test
    void whileFalseAtFirstTestNeverRunsItsTask() {
        TaskGraph graph = MindStack.graph("while");
        // While tests its condition before the first run and returns null when it never runs.
        assertNull(While(g -> false, Task("never", g -> g.context().set("ran", true))).execute(graph));
        assertNull(graph.context().get("ran"));
    }

    @Test
    void switchRunsDefaultForAnUnknownKeyAndNothingWithoutOne() {
        TaskGraph graph = MindStack.graph("switch");
        Task one = Task("one", g -> g.context().set("ran", "one"));

        // Key 5 has no case, so Default runs.
        Switch(g -> 5).Case(1, one).Default(Task("default", g -> g.context().set("ran", "default"))).execute(graph);
        assertEquals("default", graph.context().<String>get("ran"));

        graph.context().set("ran", "none");
        // Without Default an unmatched key runs nothing and returns null, leaving ran as it was
        // set.
        assertNull(Switch(g -> 5).Case(1, one).execute(graph));
        assertEquals("none", graph.context().<String>get("ran"));
    }

    @Test
    void parallelResultsFollowTaskOrderAndAFailingChildFailsTheNode() {
        TaskGraph graph = MindStack.graph("parallel");
        CountDownLatch fastDone = new CountDownLatch(1);
        // slow waits until fast has run, so it finishes last, yet the result array still follows
        // argument order.
        Task slow = new TaskNode("slow", g -> {
            try {
                return fastDone.await(5, TimeUnit.SECONDS) ? "slow" : "timed out";
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        Task fast = new TaskNode("fast", g -> {
            fastDone.countDown();
            return "fast";
        });
        assertArrayEquals(new Object[] { "slow", "fast" }, Parallel(slow, fast).execute(graph));

        IllegalStateException failure = new IllegalStateException("child fails");
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> Parallel(fast, Task("bad", g -> { throw failure; })).execute(graph));
        // The child's exception comes back two wrappers deep.
        assertSame(failure, e.getCause().getCause());
    }
}
