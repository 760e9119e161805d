/*
 * Web-search tool given to agents (e.g. DeepResearchAgent's searcher model): searches through
 * DuckDuckGoSearcher and returns the results as numbered text (title, URL, snippet).
 */
package kd.ai.mindstack.lib.tools.websearcher;

import java.io.IOException;

import kd.ai.mindstack.agent.spec.annotation.P;
import kd.ai.mindstack.agent.spec.annotation.Tool;
import kd.ai.mindstack.lib.tools.websearcher.duckduckgo.DuckDuckGoSearcher;
import kd.ai.mindstack.lib.tools.websearcher.duckduckgo.Link;

public class WebSearcher {
    private static final int MAX_RESULTS = 10;

    // 共用一个 OkHttp 客户端，超时 10 秒
    private final DuckDuckGoSearcher searcher = new DuckDuckGoSearcher(10);

    @Tool(description = "Search the web and return the top results, each with title, url and snippet.",
            input = @P(name = "query", description = "the search keywords"))
    public String webSearch(String query) throws IOException {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Link link : searcher.search(query, MAX_RESULTS)) {
            sb.append(++i).append(". ").append(link.getTitle()).append('\n')
                    .append(link.getUrl()).append('\n')
                    .append(link.getSnippet()).append("\n\n");
        }
        return i == 0 ? "No results for: " + query : sb.toString().trim();
    }
}
