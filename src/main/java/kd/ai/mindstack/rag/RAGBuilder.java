/*
 * Configures a RAG fluently. Each method sets one option and returns the builder for chaining, and
 * build returns the configured instance.
 */
package kd.ai.mindstack.rag;

import java.util.function.Consumer;

import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.rag.rerank.Reranker;
import kd.ai.mindstack.rag.retrieval.RetrievedChunk;
import kd.ai.mindstack.rag.retrieval.Similarity;
import kd.ai.mindstack.rag.retrieval.VectorStore;

public interface RAGBuilder {

    /**
     * Build rag.
     */
    RAG build();

    RAGBuilder embeddingModel(String embeddingModel);

    RAGBuilder vectorStore(VectorStore<RetrievedChunk> vectorStore);

    RAGBuilder reranker(Reranker reranker);

    RAGBuilder queryTemplate(String queryTemplate);

    /**
     * The vector search uses this value as its similarity cutoff.
     */
    RAGBuilder threshold(double threshold);

    RAGBuilder similarity(Similarity similarity);

    /**
     * The consumer customizes the chat agent before the LLM is built.
     */
    RAGBuilder llmChatBuilder(Consumer<AgentBuilder<LLM>> llmChatBuilder);
}
