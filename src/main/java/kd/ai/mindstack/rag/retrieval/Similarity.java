/*
 * Enumerates the three vector similarity measures a search may request.
 */
package kd.ai.mindstack.rag.retrieval;

public enum Similarity {
    COSINE,
    DOT,
    EUCLIDEAN
}
