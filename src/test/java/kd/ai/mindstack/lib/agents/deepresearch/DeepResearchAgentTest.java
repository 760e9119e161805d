/*
 * Runs DeepResearchAgent end to end against the StandIn server: a searcher agent calls the
 * webSearch tool, then an analyst and a writer each handle the previous output, and the final
 * report is checked for the writer's and analyst's prompts and the formatted search results.
 */
package kd.ai.mindstack.lib.agents.deepresearch;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.ai.mindstack.StandIn;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;

class DeepResearchAgentTest {

    @Test
    void searchesAnalyzesAndWritesTheReport() {
        // Points the search tool at the StandIn server's HTML page through a system property.
        System.setProperty("mindstack.duckduckgo.url", StandIn.SERVER.url("/html/"));
        DeepResearchAgent agent = new DeepResearchAgent() {
            @Override
            protected void init(AgentBuilder<LLM> searcherBuilder, AgentBuilder<LLM> analystBuilder, AgentBuilder<LLM> writerBuilder) {
                // super.init keeps the agent's own builder setup; only the models are then
                // replaced.
                super.init(searcherBuilder, analystBuilder, writerBuilder);
                searcherBuilder.model(StandIn.model());
                analystBuilder.model(StandIn.model());
                writerBuilder.model(StandIn.model());
            }
        };
        int from = StandIn.SERVER.requests().size();

        // 替身按提示中的工具名调用 webSearch，参数取提示里的第一个 JSON 对象；分析与写作两步回显提示
        String report = agent.deepResearch("JavaScript engines for Java {\"query\": \"javascript engine\"}");

        // The writer's reply echoes its prompt, which in turn contains the analyst's echoed
        // prompt.
        assertTrue(report.startsWith("You are a report writer."), report);
        assertTrue(report.contains("You are a research analyst."), report);
        // 工具结果以 JSON 字符串交给模型
        assertTrue(report.contains("\"1. GraalJS - JavaScript for the JVM\\nhttps://www.graalvm.org/javascript/\\n"
                + "GraalJS is an ECMAScript compliant JavaScript engine"), report);
        assertTrue(report.contains("\\n\\n2. Nashorn JavaScript engine\\nhttps://github.com/openjdk/nashorn\\n"), report);
        // Only two search results reach the report.
        assertFalse(report.contains("3. "), report);
        // Four model requests in all across the three agents.
        assertEquals(4, StandIn.SERVER.requests().size() - from);
    }
}
