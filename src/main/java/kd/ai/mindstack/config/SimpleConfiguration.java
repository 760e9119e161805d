/*
 * Supplies the built-in defaults used when SPI finds no DefaultConfiguration: zh_CN language,
 * QWen3 as chat model, resource-based prompts, in-memory memory and sessions, and cosine vector
 * search. Shared services come back as singletons. Every create method and commonThreadLocalSetter
 * build a fresh object on each call.
 */
package kd.ai.mindstack.config;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import kd.ai.mindstack.agent.lifecycle.session.AgentSessionManager;
import kd.ai.mindstack.agent.lifecycle.session.InMemorySessionManager;
import kd.ai.mindstack.agent.memory.selector.MessageSelector;
import kd.ai.mindstack.agent.memory.selector.MessageSelectors;
import kd.ai.mindstack.agent.memory.store.InMemoryMemoryStore;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.agent.prompt.resource.ResourcePromptProvider;
import kd.ai.mindstack.model.chat.ChatOptions;
import kd.ai.mindstack.model.estimator.TokenCountEstimateModel;
import kd.ai.mindstack.model.moderation.DefaultModerationModel;
import kd.ai.mindstack.model.moderation.ModerationModel;
import kd.ai.mindstack.observation.collector.AsyncMetricCollector;
import kd.ai.mindstack.observation.collector.InMemoryWindowMetricCollector;
import kd.ai.mindstack.observation.collector.MetricCollector;
import kd.ai.mindstack.provider.memory.MemoryProvider;
import kd.ai.mindstack.provider.model.DefaultModelProvider;
import kd.ai.mindstack.provider.model.ModelProvider;
import kd.ai.mindstack.provider.prompt.PromptProvider;
import kd.ai.mindstack.provider.tool.ToolProvider;
import kd.ai.mindstack.rag.rerank.Reranker;
import kd.ai.mindstack.rag.retrieval.RetrievedChunk;
import kd.ai.mindstack.rag.retrieval.Similarity;
import kd.ai.mindstack.rag.retrieval.VectorStore;
import kd.ai.mindstack.thread.DefaultThreadLocalSetter;
import kd.ai.mindstack.thread.ThreadLocalSetter;
import kd.ai.mindstack.utils.IDUtil;

final class SimpleConfiguration implements DefaultConfiguration {

    /**
     * Package-private singleton that DefaultConfigurationThreadLocalSetter uses as its fallback;
     * the private constructor keeps it the only instance.
     */
    static final SimpleConfiguration INSTANCE = new SimpleConfiguration();

    private SimpleConfiguration(){
    }

    @Override
    public String chatModel() {
        return ModelConfig.QWen3;
    }

    @Override
    public String language() {
        return "zh_CN";
    }

    @Override
    public PromptProvider promptProvider() {
        return ResourcePromptProvider.INSTANCE;
    }

    @Override
    public MemoryProvider memoryProvider() {
        // Every provider returned here is backed by the same InMemoryMemoryStore.INSTANCE, so
        // memory written through one call is visible through later ones.
        return MemoryProvider.provider(InMemoryMemoryStore.INSTANCE);
    }

    @Override
    public ToolProvider toolProvider() {
        return ToolProvider.provider();
    }

    @Override
    public MessageSelector createMessageSelector() {
        // Each call returns a new selector built with recentTurns and a count of five.
        return MessageSelectors.recentTurns(5);
    }

    @Override
    public ChatOptions createChatOptions() {
        // Streaming is on by default, with ChatOptions.DEFAULT_TIMEOUT as the timeout.
        return ChatOptions.builder()
                .timeout(ChatOptions.DEFAULT_TIMEOUT)
                .stream(true).build();
    }

    @Override
    public Predicate<Prompt> createMergeModelOptionsCondition() {
        // The condition is false for every prompt, including null, so it never holds under this
        // configuration.
        return (Prompt prompt)->false;
    }

    @Override
    public ModelProvider modelProvider() {
        return DefaultModelProvider.INSTANCE;
    }

    @Override
    public ModerationModel moderationModel() {
        // Returns a non-null model even though the interface allows null for this method.
        return DefaultModerationModel.INSTANCE;
    }

    @Override
    public String embeddingModel() {
        // No embedding model by default: it is named on the RAG builder.
        return null;
    }

    @Override
    public VectorStore<RetrievedChunk> vectorStore() {
        // No vector store by default: the caller gives its own on the RAG builder.
        return null;
    }

    @Override
    public @Nullable Reranker reranker() {
        // Null means no reranker is configured; the interface marks this result @Nullable.
        return null;
    }

    @Override
    public String ragQueryTemplate() {
        // The template puts the context block under a context heading, followed by the question
        // heading and the query placeholder.
        return "#上下文\n" +
                "{{context}}\n"
                +" # 请根据上下文回答问题\n"+
                "{{query}}";
    }

    @Override
    public double vectorSearchThreshold() {
        // The threshold applies on the scale of the similarity returned by vectorSearchSimilarity,
        // which is COSINE here.
        return 0.75;
    }

    @Override
    public Similarity vectorSearchSimilarity() {
        return Similarity.COSINE;
    }

    @Override
    public TokenCountEstimateModel tokenCountEstimateModel() {
        return TokenCountEstimateModel.DEFAULT;
    }

    @Override
    public AgentSessionManager sessionManager() {
        return InMemorySessionManager.INSTANCE;
    }

    @Override
    public int maxToolCalls() {
        // Limits are fixed here: 50 tool calls, and 10 reasoning steps in reasoningMaxSteps below.
        return 50;
    }

    @Override
    public int reasoningMaxSteps() {
        return 10;
    }

    @Override
    public ThreadLocalSetter commonThreadLocalSetter() {
        // A new DefaultThreadLocalSetter is created per call, so StreamingAIMessage gets a
        // separate instance for each asynchronous read.
        return new DefaultThreadLocalSetter();
    }

    @Override
    public long genLongId() {
        return IDUtil.longId();
    }

    @Override
    public String genStringId() {
        return IDUtil.stringId();
    }

    @Override
    public MetricCollector createMetricCollector() {
        // Each caller gets its own collector chain, so collectors created here share no window
        // state with each other.
        return new AsyncMetricCollector(new InMemoryWindowMetricCollector());
    }

    @Override
    public int sessionTimeoutMinutes() {
        return 30;
    }

}
