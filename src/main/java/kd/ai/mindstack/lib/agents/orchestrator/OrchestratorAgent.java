/*
 * Defines a five-stage question-solving pipeline and a pluggable interface for each stage. A
 * ProblemAnalyzer turns the question into a ProblemDefinition, a TaskPlanner turns that into a
 * TaskPlan of dependent TaskNodes, and a TaskOrchestrator turns the plan into ExecutableTasks. A
 * TaskExecutor runs those tasks into an ExecutionResult, and a ResultSynthesizer turns that into
 * the final AIMessage. Each stage consumes the previous stage's output type, so the signatures fix
 * the order, and every stage also takes an AgentContext. The with* methods return an
 * OrchestratorAgent so that calls can be chained before solve.
 */
package kd.ai.mindstack.lib.agents.orchestrator;

import java.util.List;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.lib.agents.orchestrator.driven.HybridOrchestratorAgent;
import kd.ai.mindstack.lib.agents.orchestrator.driven.custom.CustomOrchestratorAgent;
import kd.ai.mindstack.lib.agents.orchestrator.driven.prompt.PromptDrivenOrchestratorAgent;
import kd.ai.mindstack.lib.agents.orchestrator.driven.script.ScriptDrivenOrchestratorAgent;

/**
 * OrchestratorAgent: Orchestrates the entire process of understanding, planning, executing, and synthesizing results for a given question.
 * Supports different backend types: Prompt-driven, script-driven, hybrid, or custom.
 */
public interface OrchestratorAgent {
    /**
     * 创建一个基于提示驱动的编排代理。
     *
     * @return 编排代理实例
     */
    static OrchestratorAgent prompt() {
        // Every factory call constructs a new agent, so components attached to one instance
        // through the with* methods are not seen by agents from other calls.
        return new PromptDrivenOrchestratorAgent();
    }

    /**
     * 创建一个基于脚本驱动的编排代理。
     *
     * @return 编排代理实例
     */
    static OrchestratorAgent script() {
        // No arguments are passed, so a ScriptDrivenOrchestratorAgent gets its stage components
        // only from its own constructor or from later with* calls.
        return new ScriptDrivenOrchestratorAgent();
    }

    /**
     * 创建一个混合驱动的编排代理。
     *
     * @return 编排代理实例
     */
    static OrchestratorAgent hybrid() {
        // As with the other factories, the HybridOrchestratorAgent receives no components or
        // context here.
        return new HybridOrchestratorAgent();
    }

    /**
     * 创建一个自定义配置的编排代理。
     *
     * @return 编排代理实例
     */
    static OrchestratorAgent custom() {
        return new CustomOrchestratorAgent();
    }

    /**
     * 解决问题的核心方法。
     *
     * @param userQuestion 用户问题
     * @param agentContext 代理上下文
     * @return AI消息，包含解决方案
     */
    AIMessage solve(String userQuestion, AgentContext agentContext);

    /**
     * 添加问题分析器。
     *
     * @param analyzer 问题分析器
     * @return 当前编排代理实例
     */
    OrchestratorAgent withAnalyzer(ProblemAnalyzer analyzer);

    /**
     * 添加任务规划器。
     *
     * @param planner 任务规划器
     * @return 当前编排代理实例
     */
    OrchestratorAgent withPlanner(TaskPlanner planner);

    /**
     * 添加任务协调器。
     *
     * @param orchestrator 任务协调器
     * @return 当前编排代理实例
     */
    OrchestratorAgent withOrchestrator(TaskOrchestrator orchestrator);

    /**
     * 添加任务执行器。
     *
     * @param executor 任务执行器
     * @return 当前编排代理实例
     */
    OrchestratorAgent withExecutor(TaskExecutor executor);

    /**
     * 添加结果合成器。
     *
     * @param synthesizer 结果合成器
     * @return 当前编排代理实例
     */
    OrchestratorAgent withSynthesizer(ResultSynthesizer synthesizer);

    // --- Interfaces for the pluggable components ---

    /**
     * Analyzes the user question to understand its intent and decompose it into sub-goals.
     */
    interface ProblemAnalyzer {
        /**
         * 分析问题并返回问题定义。
         *
         * @param question 问题
         * @param context  代理上下文
         * @return 问题定义
         */
        ProblemDefinition analyze(String question, AgentContext context);
    }

    /**
     * Creates a structured plan of tasks to address the problem.
     */
    interface TaskPlanner {
        /**
         * 创建任务计划。
         *
         * @param problemDefinition 问题定义
         * @param context           代理上下文
         * @return 任务计划
         */
        TaskPlan plan(ProblemDefinition problemDefinition, AgentContext context);
    }

    /**
     * Turns a task plan into a list of executable tasks.
     */
    interface TaskOrchestrator {
        /**
         * 编排执行计划。
         *
         * @param plan         任务计划
         * @param agentContext 代理上下文
         * @return 可执行任务列表
         */
        List<ExecutableTask> orchestrate(TaskPlan plan, AgentContext agentContext);
    }

    /**
     * Executes the tasks according to the orchestration plan.
     */
    interface TaskExecutor {
        /**
         * 执行任务。
         *
         * @param tasks 可执行任务列表
         * @param agentContext 代理上下文
         * @return 执行结果
         */
        ExecutionResult execute(List<ExecutableTask> tasks, AgentContext agentContext);
    }

    /**
     * Synthesizes the results from all tasks into a final answer.
     */
    interface ResultSynthesizer {
        /**
         * 合成执行结果。
         *
         * @param result       执行结果
         * @param agentContext 代理上下文
         * @return 合成结果消息
         */
        AIMessage synthesize(ExecutionResult result, AgentContext agentContext);
    }
}
