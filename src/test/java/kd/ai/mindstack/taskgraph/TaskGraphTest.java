package kd.ai.mindstack.taskgraph;

import static kd.ai.mindstack.taskgraph.TaskGraph.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.StandIn;

public class TaskGraphTest {

    /** Written by the generated graph's last task, so the test can read the context it ran on. */
    public static TaskGraphContext planned;

    @Test
    void plansGraphFromTextThenRunsIt() {
        String request = "write a, then b\n```java\n"
                + "Sequence(\n"
                + "    Task(\"write a\", g -> { g.context().set(\"a\", \"one\"); }),\n"
                + "    Task(\"write b\", g -> { g.context().set(\"b\", g.context().get(\"a\") + \"-two\"); TaskGraphTest.planned = g.context(); })\n"
                + ")\n```";

        planAndExecute(request, b -> b.model(StandIn.model()));

        assertEquals("one", planned.<String>get("a"));
        assertEquals("one-two", planned.<String>get("b"));
    }

    @Test
    void runsSequenceIfWhileAndTasksOverGraphContextWithListeners() {
        TaskGraph graph = MindStack.graph("job");
        List<String> seen = new ArrayList<>();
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
        assertEquals("before " + job.name(), seen.get(0));
        assertEquals("after " + job.name(), seen.get(seen.size() - 1));
        assertEquals(3, seen.stream().filter("before inc"::equals).count());
        assertTrue(seen.contains("after three"));
        assertFalse(seen.contains("before big"));
        assertFalse(seen.contains("before other"));
    }
}
