/*
 * Shared pipeline of the orchestrator agents. solve runs the five stages in the order the
 * interface fixes (analyze, plan, orchestrate, execute, synthesize) and hands the executor the
 * tasks sorted so that every task comes after the tasks it depends on in the plan. The subclasses
 * differ only in the default stages they pass to the constructor; the with* methods replace a
 * stage. The static helpers serve the LLM-driven default stages.
 */
package kd.ai.mindstack.lib.agents.orchestrator.driven;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.lib.agents.orchestrator.ExecutableTask;
import kd.ai.mindstack.lib.agents.orchestrator.ExecutionResult;
import kd.ai.mindstack.lib.agents.orchestrator.OrchestratorAgent;
import kd.ai.mindstack.lib.agents.orchestrator.ProblemDefinition;
import kd.ai.mindstack.lib.agents.orchestrator.TaskPlan;
import kd.ai.mindstack.lib.agents.orchestrator.TaskPlan.TaskNode;
import kd.ai.mindstack.utils.JsonUtil;

public abstract class AbstractOrchestratorAgent implements OrchestratorAgent {
    /**
     * solve 把用户问题写入 AgentContext 变量的键名，供后续阶段（任务、合成）读取
     */
    public static final String QUESTION = "orchestrator_question";

    private ProblemAnalyzer analyzer;
    private TaskPlanner planner;
    private TaskOrchestrator orchestrator;
    private TaskExecutor executor;
    private ResultSynthesizer synthesizer;

    protected AbstractOrchestratorAgent(ProblemAnalyzer analyzer, TaskPlanner planner, TaskOrchestrator orchestrator,
                                        TaskExecutor executor, ResultSynthesizer synthesizer) {
        this.analyzer = analyzer;
        this.planner = planner;
        this.orchestrator = orchestrator;
        this.executor = executor;
        this.synthesizer = synthesizer;
    }

    @Override
    public AIMessage solve(String userQuestion, AgentContext agentContext) {
        if (agentContext != null) {
            agentContext.getContextVariables().set(QUESTION, userQuestion);
        }
        ProblemDefinition definition = analyzer.analyze(userQuestion, agentContext);
        TaskPlan plan = planner.plan(definition, agentContext);
        List<ExecutableTask> tasks = new ArrayList<>(orchestrator.orchestrate(plan, agentContext));
        // 按依赖顺序排列任务；计划外的任务排在最后
        List<String> order = dependencyOrder(plan);
        tasks.sort(Comparator.comparingInt(t -> order.contains(t.getId()) ? order.indexOf(t.getId()) : order.size()));
        ExecutionResult result = executor.execute(tasks, agentContext);
        return synthesizer.synthesize(result, agentContext);
    }

    @Override
    public OrchestratorAgent withAnalyzer(ProblemAnalyzer analyzer) {
        this.analyzer = analyzer;
        return this;
    }

    @Override
    public OrchestratorAgent withPlanner(TaskPlanner planner) {
        this.planner = planner;
        return this;
    }

    @Override
    public OrchestratorAgent withOrchestrator(TaskOrchestrator orchestrator) {
        this.orchestrator = orchestrator;
        return this;
    }

    @Override
    public OrchestratorAgent withExecutor(TaskExecutor executor) {
        this.executor = executor;
        return this;
    }

    @Override
    public OrchestratorAgent withSynthesizer(ResultSynthesizer synthesizer) {
        this.synthesizer = synthesizer;
        return this;
    }

    /**
     * Plan ids with every dependency before its dependents, otherwise in plan order. An unknown
     * dependency or a cycle fails.
     */
    private static List<String> dependencyOrder(TaskPlan plan) {
        Map<String, TaskNode> nodes = new LinkedHashMap<>();
        plan.getTasks().forEach(n -> nodes.put(n.getId(), n));
        List<String> order = new ArrayList<>();
        nodes.keySet().forEach(id -> visit(id, nodes, order, new HashSet<>()));
        return order;
    }

    private static void visit(String id, Map<String, TaskNode> nodes, List<String> order, Set<String> path) {
        if (order.contains(id)) {
            return;
        }
        TaskNode node = nodes.get(id);
        if (node == null || !path.add(id)) {
            throw new IllegalStateException((node == null ? "Unknown task dependency: " : "Cyclic task dependency: ") + id);
        }
        if (node.getDependencies() != null) {
            node.getDependencies().forEach(d -> visit(d, nodes, order, path));
        }
        order.add(id);
    }

    /**
     * Asks a fresh LLM from MindStack.llmBuilder(), on the context's model when it names one.
     */
    protected static AIMessage ask(Prompt prompt, AgentContext context) {
        AgentBuilder<LLM> builder = MindStack.llmBuilder();
        if (context != null && context.getModel() != null) {
            builder.model(context.getModel());
        }
        return builder.build().generate(prompt);
    }

    /**
     * The question solve stored in the context, or "" without a context.
     */
    protected static String question(AgentContext context) {
        return context == null ? "" : Objects.toString(context.getContextVariables().get(QUESTION), "");
    }

    /**
     * One task per plan node. When run, a task hands runner its node and its dependencies' outputs
     * as a JSON object (task id to output), then keeps its own output for the tasks that depend on it.
     */
    protected static List<ExecutableTask> toTasks(TaskPlan plan, TaskRunner runner) {
        Map<String, String> outputs = new HashMap<>();
        List<ExecutableTask> tasks = new ArrayList<>();
        for (TaskNode node : plan.getTasks()) {
            tasks.add(new ExecutableTask(node.getId(), node.getGoal(), c -> {
                Map<String, String> inputs = new LinkedHashMap<>();
                if (node.getDependencies() != null) {
                    node.getDependencies().forEach(d -> inputs.put(d, outputs.get(d)));
                }
                String out = runner.run(node, JsonUtil.toJSONString(inputs), c);
                outputs.put(node.getId(), out);
                return out;
            }));
        }
        return tasks;
    }

    @FunctionalInterface
    protected interface TaskRunner {
        String run(TaskNode node, String inputs, AgentContext context);
    }
}
