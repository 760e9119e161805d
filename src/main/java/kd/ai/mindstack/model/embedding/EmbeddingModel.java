/*
 * Text-to-vector embedding contract, single or batch, with results wrapped in ChatResponse.
 */
package kd.ai.mindstack.model.embedding;

import java.util.List;

import kd.ai.mindstack.model.Model;
import kd.ai.mindstack.model.chat.response.ChatResponse;

/**
 * 嵌入向量模型接口。
 */
public interface EmbeddingModel extends Model {
	/**
	 * 嵌入。
	 *
	 * @param text 文本。
	 * @return 嵌入响应。
	 */
	ChatResponse<Embedding> embed(String text);

	/**
	 * 批量嵌入。
	 *
	 * @param texts 文本列表。
	 * @return 嵌入响应。
	 */
	ChatResponse<List<Embedding>> batchEmbed(List<String> texts);

	/**
	 * 获取向量维度。
	 *
	 * @return 向量维度。
	 */
	int getDimensions();

	/**
	 * 查询向量维度。
	 * 
	 * @return 向量维度。
	 */
	default int dimension() {
		// Probes with one real embed call on a fixed text and reads the dimension of the returned
		// vector.
		return embed("test").content().dimension();
	}

}
