/*
 * Relevance scoring contract. Implementations score batches, and the single-text form reuses the
 * batch form.
 */
package kd.ai.mindstack.model.scoring;

import java.util.Collections;
import java.util.List;

import kd.ai.mindstack.model.Model;
import kd.ai.mindstack.model.chat.response.ChatResponse;

/**
 * 评分模型接口。
 */
public interface ScoringModel extends Model {
	/**
	 * 给单个文本评分。
	 * 
	 * @param text  文本。
	 * @param query 查询。
	 * @return 关联度评分（如 0.5）。
	 */
	default ChatResponse<Double> score(String text, String query) {
		// Wraps the text in a one-element list and takes score 0 from the result, copying usage
		// and finish reason; for example, [0.5] becomes 0.5.
		ChatResponse<List<Double>> response = score(Collections.singletonList(text), query);
		return new ChatResponse<>(response.content().get(0), response.tokenUsage(), response.finishReason());
	}

	/**
	 * 给一组文本评分。
	 * 
	 * @param texts 文本列表。
	 * @param query 查询。
	 * @return 关联度评分列表（如 [0.1, 0.5]）。
	 */
	ChatResponse<List<Double>> score(List<String> texts, String query);
}
