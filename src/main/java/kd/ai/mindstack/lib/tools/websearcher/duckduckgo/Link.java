/*
 * One web search result as DuckDuckGoSearcher fills it: title, URL and snippet.
 */
package kd.ai.mindstack.lib.tools.websearcher.duckduckgo;

public class Link {
    private String title;
    private String url;
    private String snippet;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }
}
