/*
 * STAND-IN for a vector database (the caller's store, which this machine lacks): keeps each
 * chunk's text by id, takes vectors through upsert, and answers a search with the chunks whose
 * score under the asked Similarity reaches the threshold, best first, at most topK. EUCLIDEAN
 * scores as 1 / (1 + distance), so a higher score is nearer for every measure.
 */
package kd.ai.mindstack.stubs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.mindstack.rag.retrieval.RetrievedChunk;
import kd.ai.mindstack.rag.retrieval.Similarity;
import kd.ai.mindstack.rag.retrieval.VectorStore;

public class InMemoryVectorStore implements VectorStore<RetrievedChunk> {

    private final Map<String, String> texts;
    private final Map<String, float[]> vectors = new LinkedHashMap<>();

    /** The chunks' texts by id; their vectors come through upsert. */
    public InMemoryVectorStore(Map<String, String> texts) {
        this.texts = texts;
    }

    @Override
    public void upsert(List<String> ids, List<float[]> vectors) {
        for (int i = 0; i < ids.size(); i++) {
            this.vectors.put(ids.get(i), vectors.get(i));
        }
    }

    @Override
    public List<RetrievedChunk> search(float[] query, int topK, double minScore, Similarity metric) {
        List<RetrievedChunk> hits = new ArrayList<>();
        vectors.forEach((id, vector) -> {
            double score = score(query, vector, metric);
            if (score >= minScore) {
                hits.add(new RetrievedChunk(id, texts.get(id), score));
            }
        });
        hits.sort(Comparator.comparingDouble(RetrievedChunk::getScore).reversed());
        return hits.subList(0, Math.min(topK, hits.size()));
    }

    private static double score(float[] a, float[] b, Similarity metric) {
        double dot = 0, normA = 0, normB = 0, distance = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            normA += a[i] * a[i];
            normB += b[i] * b[i];
            distance += (a[i] - b[i]) * (a[i] - b[i]);
        }
        switch (metric) {
            case DOT:
                return dot;
            case EUCLIDEAN:
                return 1 / (1 + Math.sqrt(distance));
            default:
                return normA == 0 || normB == 0 ? 0 : dot / Math.sqrt(normA * normB);
        }
    }
}
