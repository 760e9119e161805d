/*
 * Builds a RAG pipeline over a three-document InMemoryVectorStore embedded through the StandIn
 * embeddings endpoint, then checks that generate sends matching chunks above a 0.5 threshold to
 * the chat model in order of closeness, lets a reranker reorder them, and still sends the question
 * when nothing matches. The embedding model is registered by name in ModelFactory so that the RAG
 * builder can look it up.
 */
package kd.ai.mindstack.rag;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.mindstack.StandIn;
import kd.ai.mindstack.model.embedding.Embedding;
import kd.ai.mindstack.provider.model.ModelFactory;
import kd.ai.mindstack.provider.model.ModelRegistry;
import kd.ai.mindstack.provider.model.embedding.CommonEmbeddingModel;
import kd.ai.mindstack.stubs.InMemoryVectorStore;

class RAGTest {

    private static final Map<String, String> DOCUMENTS = Map.of(
            "paris", "Paris is the capital of France",
            "berlin", "Berlin is the capital of Germany",
            "cat", "The cat sleeps on the warm mat");

    private static InMemoryVectorStore embeddedStore() {
        // Registering under standin-embedding lets both createModel here and embeddingModel in the
        // builder resolve the same endpoint; each call registers again.
        ModelFactory.register(new ModelRegistry(Map.of("name", "standin-embedding", "model", "stand-in-embed",
                "baseUrl", StandIn.SERVER.url("/v1/embeddings"), "apiKey", ""), CommonEmbeddingModel::new));
        CommonEmbeddingModel model = (CommonEmbeddingModel) ModelFactory.createModel("standin-embedding");
        // Ids are copied into a list so the vectors, embedded in that same order, line up with
        // them in upsert.
        List<String> ids = new ArrayList<>(DOCUMENTS.keySet());
        List<float[]> vectors = model.batchEmbed(ids.stream().map(DOCUMENTS::get).collect(Collectors.toList()))
                .content().stream().map(Embedding::vector).collect(Collectors.toList());
        // The store gets the texts by id, and upsert then attaches each vector.
        InMemoryVectorStore store = new InMemoryVectorStore(DOCUMENTS);
        store.upsert(ids, vectors);
        return store;
    }

    private static RAGBuilder builder(InMemoryVectorStore store) {
        // The 0.5 threshold drops less similar chunks, which keeps the cat sentence out of the
        // capital question.
        return RAG.builder().embeddingModel("standin-embedding").vectorStore(store).threshold(0.5)
                .llmChatBuilder(b -> b.model(StandIn.model()));
    }

    @Test
    void answersFromTheChunksThatMatchTheQuestion() {
        InMemoryVectorStore store = embeddedStore();
        String answer = builder(store).build().generate("What is the capital of France?", 3).getText();

        String sent = StandIn.SERVER.requests().get(StandIn.SERVER.requests().size() - 1).getJSONArray("messages").toString();
        assertTrue(sent.contains("Paris is the capital of France"), sent);
        // Paris precedes Berlin in the echoed answer, so the closer chunk is placed first.
        assertTrue(answer.indexOf("Paris is the capital of France") < answer.indexOf("Berlin is the capital of Germany"), answer);
        assertFalse(answer.contains("cat"), answer);
        assertTrue(answer.contains("What is the capital of France?"), answer);

        // The reranker reverses the retrieved order, and the prompt follows the reversed list.
        String reranked = builder(store).reranker((query, chunks) -> {
            List<kd.ai.mindstack.rag.retrieval.RetrievedChunk> reversed = new ArrayList<>(chunks);
            Collections.reverse(reversed);
            return reversed;
        }).build().generate("What is the capital of France?", 3).getText();
        assertTrue(reranked.indexOf("Berlin") < reranked.indexOf("Paris"), reranked);

        // No chunk passes the threshold for this query, yet generate still sends the question.
        String unmatched = builder(store).build().generate("zebra quartz", 3).getText();
        assertFalse(unmatched.contains("capital"), unmatched);
        assertTrue(unmatched.contains("zebra quartz"), unmatched);
    }
}
