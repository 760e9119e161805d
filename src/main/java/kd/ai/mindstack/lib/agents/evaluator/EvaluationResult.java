/*
 * Immutable holder for one evaluation's score, label, reason and recommended answer, returned by
 * both evaluator backends.
 */
package kd.ai.mindstack.lib.agents.evaluator;

public class EvaluationResult {
    private final double score; // 0~1
    private final String label; // 优/中/差
    private final String reason; // 评分理由
    /**
     * Empty from rule-based evaluate, 回答N from rule-based compare, and null whenever the LLM reply
     * has no 推荐 line.
     */
    private final String recommended; // 推荐最优回答（如有）

    public EvaluationResult(double score, String label, String reason, String recommended) {
        this.score = score;
        this.label = label;
        this.reason = reason;
        this.recommended = recommended;
    }

    public double getScore() {
        return score;
    }

    public String getLabel() {
        return label;
    }

    public String getReason() {
        return reason;
    }

    public String getRecommended() {
        return recommended;
    }
}
