/*
 * Runs a three-stage research chain on one topic. A searcher model that has a web-search tool
 * gathers material, an analyst model turns that material into an analysis, and a writer model
 * turns the analysis into the report that is returned. The constructor creates three builders and
 * passes them to the overridable init hook before building the models, so all configuration has to
 * happen inside init. All three models share one pipeline, which logs each request body as JSON
 * and passes it on unchanged.
 */
package kd.ai.mindstack.lib.agents.deepresearch;

import java.util.Date;
import java.util.Map;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.memory.selector.MessageSelectors;
import kd.ai.mindstack.agent.pipeline.ChatPipeline;
import kd.ai.mindstack.agent.pipeline.ChatPipelineRequestContext;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.lib.tools.websearcher.WebSearcher;
import kd.ai.mindstack.observation.log.Logable;
import kd.ai.mindstack.utils.DateUtil;
import kd.ai.mindstack.utils.JsonUtil;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class DeepResearchAgent implements Logable {
    protected final LLM searcher;
    protected final LLM analyst;
    protected final LLM writer;
    protected final Marker marker = MarkerFactory.getMarker(DeepResearchAgent.class.getSimpleName());

    public DeepResearchAgent() {
        AgentBuilder<LLM> searcherBuilder = MindStack.llmBuilder()
                .memoryWindow(MessageSelectors.singleTurn());
        AgentBuilder<LLM> analystBuilder = MindStack.llmBuilder()
                .memoryWindow(MessageSelectors.singleTurn());
        AgentBuilder<LLM> writerBuilder = MindStack.llmBuilder()
                .memoryWindow(MessageSelectors.singleTurn());

        // init runs while the constructor is still executing. An override therefore sees the final
        // fields searcher, analyst and writer still null, and a subclass's own field initialisers
        // have not run yet.
        init(searcherBuilder, analystBuilder, writerBuilder);

        searcher = searcherBuilder.build();
        analyst = analystBuilder.build();
        writer = writerBuilder.build();
    }

    protected void init(AgentBuilder<LLM> searcherBuilder, AgentBuilder<LLM> analystBuilder, AgentBuilder<LLM> writerBuilder) {
        // Only the searcher is given the web-search tool, and the predicate passed with it returns
        // true for any argument.
        searcherBuilder.tools(new WebSearcher(), t -> true);

        ChatPipeline pipeline = new ChatPipeline() {
            @Override
            public Map<String, Object> onRequest(Map<String, Object> requestBody, ChatPipelineRequestContext context) {
                Logable.logger.info("deep research request: {}", JsonUtil.toJSONString(requestBody));
                return requestBody;
            }
        };
        searcherBuilder.pipelines(pipeline);
        analystBuilder.pipelines(pipeline);
        writerBuilder.pipelines(pipeline);
    }

    public String deepResearch(String topic) {
        logger.info("deep research topic: {}", topic);

        // Templates are loaded relative to DeepResearchAgent.class rather than getClass(), so
        // subclasses still read the files that sit next to this class. Each stage receives only
        // the non-think text of the previous reply.
        Prompt promptSearcher = Prompt.load("prompt_searcher.md", DeepResearchAgent.class)
                .param("today", DateUtil.getDateFormat("yyyy-MM-dd").format(new Date()))
                .param("topic", topic);
        AIMessage am = searcher.generate(promptSearcher);
        logReply(am);

        String searchResult = am.getNonThinkText();
        Prompt promptAnalyst = Prompt.load("prompt_analyst.md", DeepResearchAgent.class)
                .param("topic", topic)
                .param("search_result", searchResult);
        am = analyst.generate(promptAnalyst);
        logReply(am);

        String analysis = am.getNonThinkText();
        Prompt promptWriter = Prompt.load("prompt_writer.md", DeepResearchAgent.class)
                .param("topic", topic)
                .param("analysis", analysis);
        am = writer.generate(promptWriter);
        logReply(am);

        String report = am.getNonThinkText();
        logger.info("deep research report: {}", report);
        return report;
    }

    protected void logReply(AIMessage am) {
        am.print();
    }
}
