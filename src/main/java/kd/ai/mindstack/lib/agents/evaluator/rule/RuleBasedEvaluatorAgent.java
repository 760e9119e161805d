/*
 * Scores answers with three caller-supplied functions. A correctness check decides pass or fail, a
 * scoring function rates passing answers, and a label function names the resulting score. compare
 * reuses evaluate on each candidate.
 */
package kd.ai.mindstack.lib.agents.evaluator.rule;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Function;

import kd.ai.mindstack.lib.agents.evaluator.EvaluationResult;
import kd.ai.mindstack.lib.agents.evaluator.EvaluatorAgent;

/**
 * Rule-based Evaluator Agent that uses predefined rules to evaluate answers.
 */
public class RuleBasedEvaluatorAgent implements EvaluatorAgent {
    private final BiPredicate<String, String> correctnessRule;
    private final Function<String, Double> scoringFunction;
    private final Function<Double, String> labelFunction;

    public RuleBasedEvaluatorAgent(BiPredicate<String, String> correctnessRule, Function<String, Double> scoringFunction, Function<Double, String> labelFunction) {
        this.correctnessRule = correctnessRule;
        this.scoringFunction = scoringFunction;
        this.labelFunction = labelFunction;
    }

    @Override
    public EvaluationResult evaluate(String input, String output) {
        boolean isCorrect = correctnessRule.test(input, output);
        // The scoring function runs only for correct answers. A wrong answer is fixed at 0.0 but
        // still goes through the label function.
        double score = isCorrect ? scoringFunction.apply(output) : 0.0;
        String label = labelFunction.apply(score);
        String reason = isCorrect ? "答案正确" : "答案错误或不相关";
        return new EvaluationResult(score, label, reason, "");
    }

    @Override
    public EvaluationResult compare(String input, List<String> candidates) {
        // Starting below zero lets the first candidate win even with a score of 0.0. The strict >
        // keeps the earliest of several equal scores.
        double bestScore = -1;
        int bestIndex = -1;
        EvaluationResult best = null;
        for (int i = 0; i < candidates.size(); i++) {
            EvaluationResult r = evaluate(input, candidates.get(i));
            if (r.getScore() > bestScore) {
                bestScore = r.getScore();
                bestIndex = i;
                best = r;
            }
        }
        if (best != null) {
            // The 1-based 回答N form matches the recommendation format the LLM evaluator asks for.
            return new EvaluationResult(best.getScore(), best.getLabel(), best.getReason(), "回答" + (bestIndex + 1));
        } else {
            // Reached only for an empty candidate list.
            return new EvaluationResult(0.0, "差", "无有效答案", null);
        }
    }
}
