/*
 * Builds an OrchestratorAgent from five lambdas (analyzer, planner, orchestrator, executor,
 * synthesizer) and checks that solve passes each stage's output to the next and that tasks reach
 * the executor in dependency order.
 */
package kd.ai.mindstack.lib.agents.orchestrator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.mindstack.data.message.AIMessage;

class CustomOrchestratorAgentTest {

    @Test
    void solvesWithGivenStagesInDependencyOrder() {
        List<String> ran = new ArrayList<>();
        // The context passed to solve is null; no lambda here reads it.
        AIMessage answer = OrchestratorAgent.custom()
                .withAnalyzer((q, c) -> new ProblemDefinition(q, "greet", List.of("hello", "world")))
                // 计划故意倒序列出：t3 依赖 t1、t2，t2 依赖 t1
                .withPlanner((d, c) -> new TaskPlan(List.of(
                        new TaskPlan.TaskNode("t3", "join", List.of("t1", "t2")),
                        new TaskPlan.TaskNode("t2", d.getSubGoals().get(1), List.of("t1")),
                        new TaskPlan.TaskNode("t1", d.getSubGoals().get(0), List.of()))))
                .withOrchestrator((plan, c) -> plan.getTasks().stream()
                        .map(n -> new ExecutableTask(n.getId(), n.getGoal(), ctx -> {
                            // Records run order and returns the goal upper-cased as the task's
                            // result.
                            ran.add(n.getId());
                            return n.getGoal().toUpperCase();
                        }))
                        .collect(Collectors.toList()))
                .withExecutor((tasks, c) -> {
                    ExecutionResult r = new ExecutionResult();
                    // The executor runs tasks in the order received, so the recorded t1, t2, t3
                    // proves the reversed plan arrives sorted by dependency.
                    tasks.forEach(t -> r.addResult(t.getId(), t.execute(c)));
                    return r;
                })
                .withSynthesizer((r, c) -> AIMessage.fromText(r.getResult("t1") + " " + r.getResult("t2")))
                .solve("say hello world", null);

        assertEquals(List.of("t1", "t2", "t3"), ran);
        // Only the t1 and t2 results are joined; t3's result is computed but not used.
        assertEquals("HELLO WORLD", answer.getText());
    }
}
