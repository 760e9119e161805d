/*
 * Stores vectors by id and returns nearest matches using a metric and score threshold.
 */
package kd.ai.mindstack.rag.retrieval;

import java.util.List;

public interface VectorStore<T> {
    void upsert(List<String> ids, List<float[]> vectors);
    List<T> search(float[] query, int topK, double minScore, Similarity metric);
}
