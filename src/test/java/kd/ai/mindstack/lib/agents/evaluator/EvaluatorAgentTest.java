/*
 * Checks both EvaluatorAgent flavours: the LLM evaluator parses score, label, reason and
 * recommendation lines from the model reply, while the rule-based evaluator scores answers with a
 * correctness test, a score function and a label function. compare returns one result that names
 * the recommended answer.
 */
package kd.ai.mindstack.lib.agents.evaluator;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.StandIn;
import kd.ai.mindstack.lib.agents.evaluator.llm.LLMEvaluatorAgent;

class EvaluatorAgentTest {

    @Test
    void llmEvaluatorReadsScoreLabelReasonAndRecommendation() {
        EvaluatorAgent evaluator = ((LLMEvaluatorAgent) EvaluatorAgent.llmEvaluator())
                .withLLM(MindStack.llmBuilder().model(StandIn.model()).build());

        // 替身回复回答中代码块里的评估行
        EvaluationResult result = evaluator.evaluate("1+1=?", "2\n```\n评分: 0.9\n标签: 优\n理由: 计算正确\n```");
        assertEquals(0.9, result.getScore());
        assertEquals("优", result.getLabel());
        assertEquals("计算正确", result.getReason());
        // With no recommendation line, recommended stays null.
        assertNull(result.getRecommended());
        // shouldRefine is false at 0.9 and true at 0.6 below, so its cut-off lies between them.
        assertFalse(evaluator.shouldRefine(result));

        result = evaluator.compare("1+1=?", List.of("3", "2\n```\n评分: 0.6\n标签: 中\n理由: 只有回答2正确\n推荐: 回答2\n```"));
        assertEquals(0.6, result.getScore());
        assertEquals("只有回答2正确", result.getReason());
        assertEquals("回答2", result.getRecommended());
        assertTrue(evaluator.shouldRefine(result));

        // 评分行带单位时用默认分，其余行照常读取
        result = evaluator.evaluate("1+1=?", "2\n```\n评分: 0.9分\n标签: 优\n```");
        // A score line with a trailing unit fails to parse and falls back to 0.0 without dropping
        // the label line.
        assertEquals(0.0, result.getScore());
        assertEquals("优", result.getLabel());
    }

    @Test
    void ruleBasedEvaluatorScoresCorrectAnswersAndPicksTheBest() {
        // Correct means the answer contains 2; correct answers shorter than 5 characters score
        // 1.0, longer ones 0.8; labels split at 0.9 and at 0.
        EvaluatorAgent evaluator = EvaluatorAgent.ruleBasedEvaluator((q, a) -> a.contains("2"),
                a -> a.length() < 5 ? 1.0 : 0.8, s -> s >= 0.9 ? "优" : s > 0 ? "中" : "差");

        // 3 fails the correctness test, so it gets 0.0, the lowest label and the wrong-answer
        // reason.
        EvaluationResult wrong = evaluator.evaluate("1+1=?", "3");
        assertEquals(0.0, wrong.getScore());
        assertEquals("差", wrong.getLabel());
        assertEquals("答案错误或不相关", wrong.getReason());

        EvaluationResult best = evaluator.compare("1+1=?", List.of("3", "it is 2", "2"));
        assertEquals(1.0, best.getScore());
        assertEquals("优", best.getLabel());
        assertEquals("答案正确", best.getReason());
        // Answers are numbered from 1: "2" scores 1.0 (length 1) and "it is 2" only 0.8 (length
        // 7), so the third answer wins.
        assertEquals("回答3", best.getRecommended());
    }
}
