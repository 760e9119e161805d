/*
 * Answers a query by retrieval-augmented generation. The query is embedded, the vector store
 * returns up to topK chunks that pass the threshold, an optional reranker reorders them, and their
 * texts fill the query template sent to an LLM built on first use. Each call runs inside a
 * manually stopped observation, which ends only when the answer stream has been consumed. A
 * pipeline hook copies the request attributes into a ThreadLocal that generate reads right after
 * the LLM call, and the stream callback sets them as tags.
 */
package kd.ai.mindstack.rag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.pipeline.ChatPipeline;
import kd.ai.mindstack.agent.pipeline.ChatPipelineRequestContext;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.model.embedding.EmbeddingModel;
import kd.ai.mindstack.observation.ObservationStopHandle;
import kd.ai.mindstack.rag.rerank.Reranker;
import kd.ai.mindstack.rag.retrieval.RetrievedChunk;
import kd.ai.mindstack.rag.retrieval.Similarity;
import kd.ai.mindstack.rag.retrieval.VectorStore;
import kd.ai.mindstack.utils.Assert;
import kd.ai.mindstack.utils.Maps;

/**
 * RAG retrieve-augmented-generation service.
 *
 */
public class DefaultRAG implements RAG {
    /**
     * The query template must use these placeholder names for the joined chunks and the user
     * query.
     */
    public static final String PROMPT_TEMPLATE_CONTEXT = "context";
    public static final String PROMPT_TEMPLATE_QUERY = "query";
    protected LLM llm;

    /**
     * Read once at construction, but the model provider is fetched from it on every generate call.
     */
    private final DefaultConfiguration defaultConf = DefaultConfiguration.get();
    private String embeddingModel;
    private VectorStore<RetrievedChunk> vectorStore;
    /**
     * A null reranker skips the rerank step. The setter refuses null, so only the configuration
     * default can leave it null.
     */
    @Nullable
    private Reranker reranker;
    private String queryTemplate;
    private double threshold;
    private Similarity similarity;
    /**
     * Applied only when the LLM is first built, so changing it after the first generate has no
     * effect.
     */
    private Consumer<AgentBuilder<LLM>> llmChatBuilder;
    /**
     * A copy of the request attributes of the chat request the calling thread has just sent. The
     * pipeline hook sets it during llm.generate, and generate takes it right after, since the
     * agent call's context is closed by the time the answer's stream is consumed.
     */
    private final ThreadLocal<Map<String, Object>> askChatRequestContext = new ThreadLocal<>();

    protected DefaultRAG() {
        this.embeddingModel = defaultConf.embeddingModel();
        this.vectorStore = defaultConf.vectorStore();
        this.reranker = defaultConf.reranker();
        this.queryTemplate = defaultConf.ragQueryTemplate();
        this.threshold = defaultConf.vectorSearchThreshold();
        this.similarity = defaultConf.vectorSearchSimilarity();
        this.llmChatBuilder = agentBuilder -> agentBuilder.system("Answer the question.");
    }

    @Override
    public AIMessage generate(String query, int topK) {
        // Given to observeManualStop and read later in the stream callback, which ends the
        // observation through it.
        AtomicReference<ObservationStopHandle> observationStopHandle = new AtomicReference<>();

        return RAGObservation.generate()
                .tag("query", query)
                // 记录其他标签
                .tag("queryTemplate", queryTemplate)
                .tag("topK", topK)
                .tag("threshold", threshold)
                .tag("similarity", similarity)
                .tag("embeddingModel", embeddingModel)
                .observeManualStop(ctx -> {
                    // Lazy-init the LLM
                    ensureLLMInitialized();

                    // embedding
                    EmbeddingModel em = (EmbeddingModel) defaultConf.modelProvider().getOrCreateModel(embeddingModel);
                    float[] qVec = em.embed(query).content().vector();
                    // query vector db
                    List<RetrievedChunk> chunks = vectorStore.search(qVec, topK, threshold, similarity);
                    // Tagged before reranking, so the trace keeps both the searched order and the
                    // reranked order.
                    ctx.setTag("retrievedChunks", chunks);

                    // rerank
                    if (reranker != null) {
                        // The reranker receives the query text, not the vector, and its list
                        // replaces the search result.
                        chunks = reranker.rerank(query, chunks);
                        ctx.setTag("rerankedChunks", chunks);
                    }

                    // For example, chunks "A" and "B" give "A\n--\nB\n--\n".
                    String context = buildContext(chunks);
                    ctx.setTag("context", context);

                    // get answer
                    AIMessage answer = llm.generate(
                            new Prompt(queryTemplate, Maps.of(PROMPT_TEMPLATE_CONTEXT, context, PROMPT_TEMPLATE_QUERY, query)));
                    // 取出ChatPipeline在本线程记录的请求上下文
                    Map<String, Object> tags = askChatRequestContext.get();
                    askChatRequestContext.remove();
                    return answer
                            .onStreamConsumed(text -> {
                                ctx.setTag("result", text);
                                ctx.setTags(tags);
                                // 流消费完毕后结束观测
                                observationStopHandle.get().stop();
                            });

                }, observationStopHandle);
    }

    /**
     * Builds the LLM once. It registers the recording pipeline first, then lets llmChatBuilder add
     * its settings.
     */
    private synchronized void ensureLLMInitialized() {
        if (llm == null) {
            // 注册chat pipeline处理器
            AgentBuilder<LLM> builder = MindStack.llmBuilder()
                    .pipelines(new ChatPipeline() {
                        @Override
                        public Map<String, Object> onRequest(Map<String, Object> requestBody, ChatPipelineRequestContext context) {
                            // 如果不是工具调用，则记录请求上下文
                            if (!context.isToolCall()) {
                                askChatRequestContext.set(new HashMap<>(context.getAttributes()));
                            }
                            return requestBody;
                        }
                    });
            // Runs after the pipeline is registered, so the consumer adds its settings on top of
            // it.
            llmChatBuilder.accept(builder);
            this.llm = builder.build();
        }
    }

    /**
     * Every chunk is followed by a separator, the last one too. An empty list gives an empty
     * context.
     */
    private String buildContext(List<RetrievedChunk> chunks) {
        final StringBuilder contextBuilder = new StringBuilder(1024);
        for (RetrievedChunk chunk : chunks) {
            contextBuilder.append(chunk.getContent()).append("\n--\n");
        }
        return contextBuilder.toString();
    }

    public void setEmbeddingModel(String embeddingModel) {
        Assert.notNull(embeddingModel, "embeddingModel cannot be null");

        this.embeddingModel = embeddingModel;
    }

    public void setVectorStore(VectorStore<RetrievedChunk> vectorStore) {
        Assert.notNull(vectorStore, "vectorStore cannot be null");

        this.vectorStore = vectorStore;
    }

    public void setReranker(Reranker reranker) {
        Assert.notNull(reranker, "reranker cannot be null");

        this.reranker = reranker;
    }

    public void setQueryTemplate(String queryTemplate) {
        Assert.notNull(queryTemplate, "queryTemplate cannot be null");

        this.queryTemplate = queryTemplate;
    }

    /**
     * Passed as given to the vector search as the cutoff, with no range check.
     */
    public void setThreshold(double threshold) {
        this.threshold = threshold;
    }

    public void setSimilarity(Similarity similarity) {
        Assert.notNull(similarity, "similarity cannot be null");

        this.similarity = similarity;
    }

    public void setLlmChatBuilder(Consumer<AgentBuilder<LLM>> llmChatBuilder) {
        Assert.notNull(llmChatBuilder, "llmChatBuilder cannot be null");

        this.llmChatBuilder = llmChatBuilder;
    }
}
