/*
 * Forwards each option to a single DefaultRAG that is created together with the builder. The
 * DefaultRAG setters reject null arguments. build returns that same instance every time, so
 * calling a setter after build still changes a RAG that has already been handed out.
 */
package kd.ai.mindstack.rag;

import java.util.function.Consumer;

import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.rag.rerank.Reranker;
import kd.ai.mindstack.rag.retrieval.RetrievedChunk;
import kd.ai.mindstack.rag.retrieval.Similarity;
import kd.ai.mindstack.rag.retrieval.VectorStore;

final class RAGBuilderImpl implements RAGBuilder {

    /**
     * Starts with configuration defaults, so any option never set keeps its value from
     * DefaultConfiguration.
     */
    private final DefaultRAG ragService = new DefaultRAG();

    @Override
    public RAG build() {
        // No copy is made, so two builds return one object that shares one LLM built on first use.
        return ragService;
    }

    @Override
    public RAGBuilder embeddingModel(String embeddingModel) {
        ragService.setEmbeddingModel(embeddingModel);
        return this;
    }

    @Override
    public RAGBuilder vectorStore(VectorStore<RetrievedChunk> vectorStore) {
        ragService.setVectorStore(vectorStore);
        return this;
    }

    @Override
    public RAGBuilder reranker(Reranker reranker) {
        ragService.setReranker(reranker);
        return this;
    }

    @Override
    public RAGBuilder queryTemplate(String queryTemplate) {
        ragService.setQueryTemplate(queryTemplate);
        return this;
    }

    @Override
    public RAGBuilder threshold(double threshold) {
        ragService.setThreshold(threshold);
        return this;
    }

    @Override
    public RAGBuilder similarity(Similarity similarity) {
        ragService.setSimilarity(similarity);
        return this;
    }

    @Override
    public RAGBuilder llmChatBuilder(Consumer<AgentBuilder<LLM>> llmChatBuilder) {
        ragService.setLlmChatBuilder(llmChatBuilder);
        return this;
    }
}
