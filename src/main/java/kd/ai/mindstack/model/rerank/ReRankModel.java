/*
 * Reranking contract that orders items by relevance to a query, optionally capped at topN results.
 */
package kd.ai.mindstack.model.rerank;

import java.util.List;

import kd.ai.mindstack.model.Model;

/**
 * 重排模型定义
 */
public interface ReRankModel extends Model {
	/**
	 * 模型重排。
	 * 
	 * @param query 查询。
	 * @param items 待排序的数据。
	 * @param <T>   数据类型。
	 * @return 排序后的数据。
	 */
	default <T> List<T> rerank(String query, List<T> items) {
		// Passes items.size() as topN, so every item may come back; a null list throws
		// NullPointerException here.
		return this.rerank(query, items, items.size());
	}

	/**
	 * 模型重排。
	 * 
	 * @param query 查询。
	 * @param items 待排序的数据。
	 * @param topN  返回的最大值。
	 * @param <T>   数据类型。
	 * @return 排序后的数据。
	 */
	<T> List<T> rerank(String query, List<T> items, int topN);
}
