/*
 * One vector search hit: the chunk's id, its text and its similarity score.
 */
package kd.ai.mindstack.rag.retrieval;

/**
 * Immutable search hit. toString prints id and score before content, so a long chunk text comes
 * last.
 */
public class RetrievedChunk {

    private final String id;
    private final String content;
    private final double score;

    public RetrievedChunk(String id, String content, double score) {
        this.id = id;
        this.content = content;
        this.score = score;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    /**
     * Returned as the caller supplied it; this class neither normalizes nor sorts by it.
     */
    public double getScore() {
        return score;
    }

    @Override
    public String toString() {
        return "RetrievedChunk{id=" + id + ", score=" + score + ", content=" + content + "}";
    }
}
