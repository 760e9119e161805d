package kd.ai.mindstack.taskgraph;

import static kd.ai.mindstack.taskgraph.TaskGraph.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.mindstack.MindStack;

class TaskGraphTest {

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
