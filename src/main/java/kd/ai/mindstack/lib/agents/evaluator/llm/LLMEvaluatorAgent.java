/*
 * Evaluates answers by sending a fixed-format Chinese prompt to a language model and reading the
 * reply back line by line. evaluate and compare differ only in the prompt they build. Both take
 * the reply's non-think text and hand it to the same parser, which turns 评分, 标签, 理由 and 推荐 lines
 * into an EvaluationResult.
 */
package kd.ai.mindstack.lib.agents.evaluator.llm;

import java.util.List;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.memory.selector.MessageSelectors;
import kd.ai.mindstack.lib.agents.evaluator.EvaluationResult;
import kd.ai.mindstack.lib.agents.evaluator.EvaluatorAgent;

/**
 * LLM-based Evaluator Agent that uses an LLM to evaluate answers and compare responses.
 */
public class LLMEvaluatorAgent implements EvaluatorAgent {
    protected LLM llm;

    public LLMEvaluatorAgent() {
        AgentBuilder<LLM> builder = MindStack.llmBuilder().memoryWindow(MessageSelectors.singleTurn());
        llm = builder.build();
    }

    @Override
    public EvaluationResult evaluate(String input, String output) {
        String prompt = buildEvaluationPrompt(input, output);
        String response = llm.generate(prompt).getNonThinkText();
        return parseEvaluation(response);
    }

    @Override
    public EvaluationResult compare(String input, List<String> candidates) {
        String prompt = buildComparisonPrompt(input, candidates);
        String response = llm.generate(prompt).getNonThinkText();
        return parseEvaluation(response);
    }

    /**
     * Swaps the model used by later calls by changing this instance, not a copy.
     */
    public EvaluatorAgent withLLM(LLM llm) {
        this.llm = llm;
        return this;
    }

    private String buildEvaluationPrompt(String input, String output) {
        return "你是一个严格的评估员，请给出下面回答的评分：\n" +
                "问题：" + input + "\n" +
                "回答：" + output + "\n" +
                "请给出评分（0~1），评价标签（优/中/差）和理由。格式如下：\n" +
                "评分: x.xx\n" +
                "标签: xxx\n" +
                "理由: xxx";
    }

    private String buildComparisonPrompt(String input, List<String> candidates) {
        StringBuilder sb = new StringBuilder();
        sb.append("你是一个专业评估员，请比较以下多个回答的质量并推荐最优：\n");
        sb.append("问题：").append(input).append("\n\n");
        for (int i = 0; i < candidates.size(); i++) {
            // Candidates are numbered from 1, so a reply of 推荐: 回答2 refers to candidates.get(1).
            sb.append("回答").append(i + 1).append(": ").append(candidates.get(i)).append("\n");
        }
        sb.append("\n请选择最佳回答，给出评分和理由。格式如下：\n");
        sb.append("评分: x.xx\n标签: xxx\n理由: xxx\n推荐: 回答x");
        return sb.toString();
    }

    // 简单解析LLM输出
    private EvaluationResult parseEvaluation(String llmResponse) {
        // These defaults stand in for any missing line. A reply with no 评分 line gives score 0.0,
        // label 中, reason 无 and no recommendation.
        double score = 0.0;
        String label = "中";
        String reason = "无";
        String recommended = null;
        // A line counts only if it starts exactly with the key and a half-width colon, so indented
        // lines and full-width colons are ignored. A later duplicate key overwrites an earlier
        // one.
        for (String line : llmResponse.split("\n")) {
            if (line.startsWith("评分:")) {
                // A value that is not a plain number, such as 0.85分, keeps the score it had.
                try {
                    score = Double.parseDouble(line.replace("评分:", "").trim());
                } catch (NumberFormatException ignored) {
                }
            } else if (line.startsWith("标签:")) {
                label = line.replace("标签:", "").trim();
            } else if (line.startsWith("理由:")) {
                reason = line.replace("理由:", "").trim();
            } else if (line.startsWith("推荐:")) {
                recommended = line.replace("推荐:", "").trim();
            }
        }
        return new EvaluationResult(score, label, reason, recommended);
    }
}
