/*
 * Declares how retrieved chunks get reordered for a query.
 */
package kd.ai.mindstack.rag.rerank;

import java.util.List;

import kd.ai.mindstack.rag.retrieval.RetrievedChunk;

public interface Reranker {
    List<RetrievedChunk> rerank(String query, List<RetrievedChunk> candidates);
}
