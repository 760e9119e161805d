/*
 * Common contract for answer evaluators. It has static factories for the LLM-backed and
 * rule-backed implementations and one refine threshold that applies to either backend's scores.
 */
package kd.ai.mindstack.lib.agents.evaluator;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;

import kd.ai.mindstack.lib.agents.evaluator.llm.LLMEvaluatorAgent;
import kd.ai.mindstack.lib.agents.evaluator.rule.RuleBasedEvaluatorAgent;

/**
 * Evaluator Agent for evaluating LLM answer quality.
 * Supports LLM-based and rule-based backends.
 */
public interface EvaluatorAgent {
    /**
     * 创建一个基于LLM的评估器。
     *
     * @return EvaluatorAgent实例
     */
    static EvaluatorAgent llmEvaluator() {
        return new LLMEvaluatorAgent();
    }

    /**
     * 创建一个基于规则的评估器。
     *
     * @param correctnessRule 正确性判定规则
     * @param scoringFunction 评分函数
     * @param labelFunction 标签函数
     * @return EvaluatorAgent实例
     */
    static EvaluatorAgent ruleBasedEvaluator(BiPredicate<String, String> correctnessRule, Function<String, Double> scoringFunction, Function<Double, String> labelFunction) {
        // The three functions are stored as given and are only called later, from evaluate and
        // compare.
        return new RuleBasedEvaluatorAgent(correctnessRule, scoringFunction, labelFunction);
    }

    /**
     * 评估单个答案。
     *
     * @param question 问题
     * @param answer 待评估的答案
     * @return 评估结果，包含分数、标签和理由
     */
    EvaluationResult evaluate(String question, String answer);

    /**
     * 比较多个答案。
     *
     * @param question 问题
     * @param answers 候选答案列表
     * @return 评估结果，包含推荐的最优回答
     */
    EvaluationResult compare(String question, List<String> answers);

    /**
     * 判断是否需要精炼答案。
     *
     * @param result 评估结果
     * @return 如果评分低于0.7则返回true，表示需要精炼
     */
    default boolean shouldRefine(EvaluationResult result) {
        // The comparison is strict: a score of exactly 0.7 returns false and 0.69 returns true. A
        // rule-based wrong answer is scored 0.0, so it always asks for refinement.
        return result.getScore() < 0.7;
    }
}
