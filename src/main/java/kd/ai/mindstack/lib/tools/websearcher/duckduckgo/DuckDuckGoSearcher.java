/*
 * Runs a keyword web search by posting the keywords as form field "q" to DuckDuckGo's HTML search
 * page (or the address in system property mindstack.duckduckgo.url) through one shared OkHttp
 * client, then scraping result entries out of the returned HTML with Jsoup. The constructors fix
 * the timeouts and an optional HTTP proxy once, and every search call reuses that client. Each
 * search returns a list of Link objects with title, URL and snippet. Duplicate and sponsored URLs
 * are dropped, and the count can be capped.
 */
package kd.ai.mindstack.lib.tools.websearcher.duckduckgo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DuckDuckGoSearcher {
    /**
     * DuckDuckGo 的 HTML 搜索地址；系统属性 mindstack.duckduckgo.url 可改指别的地址
     */
    private static final String URL = "https://html.duckduckgo.com/html/";

    /**
     * Built once in the constructor and shared by all searches, so the timeouts and any proxy
     * cannot change afterwards.
     */
    private final OkHttpClient client;

    /**
     * 创建一个DuckDuckGo搜索器
     *
     * @param timeoutSeconds 设置超时时间
     */
    public DuckDuckGoSearcher(int timeoutSeconds) {
        // A null host means no proxy is set, so the port value 0 is never used.
        this(null, 0, timeoutSeconds);
    }

    /**
     * 创建一个DuckDuckGo搜索器
     *
     * @param proxyHost      主机
     * @param proxyPort      端口
     * @param timeoutSeconds 设置超时时间
     */
    public DuckDuckGoSearcher(String proxyHost, int proxyPort, int timeoutSeconds) {
        // A timeoutSeconds of 10 gives 10 s each for connect, read and write; these are separate
        // limits per phase, not a total for the whole call.
        Duration t = Duration.ofSeconds(timeoutSeconds);
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(t)
                .readTimeout(t)
                .writeTimeout(t);
        // A null or empty host skips the proxy and leaves OkHttp's default routing in place.
        if (proxyHost != null && !proxyHost.isEmpty()) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
        }
        this.client = builder.build();
    }

    /**
     * 搜索
     *
     * @param keywords   关键字
     * @param maxResults 最大结果数
     * @return 返回结果
     * @throws IOException 异常
     */
    public List<Link> search(String keywords, int maxResults) throws IOException {
        Objects.requireNonNull(keywords, "keywords is mandatory");
        List<Link> results = new ArrayList<>();
        // Holds the hrefs already kept in this call, so a URL that appears in two result blocks is
        // added only once.
        Set<String> cache = new HashSet<>(8);

        RequestBody formBody = new FormBody.Builder().add("q", keywords).build();
        Request request =
                new Request.Builder().url(System.getProperty("mindstack.duckduckgo.url", URL))
                        .post(formBody).addHeader("Content-Type", "application/x-www-form-urlencoded")
                        .addHeader("User-Agent", "Mozilla/5.0")
                        .addHeader("Accept-Charset", "utf-8")
                        .build();

        // try-with-resources closes the response and its body even when parsing throws.
        try (Response response = client.newCall(request).execute()) {
            // Any non-2xx status or missing body becomes an IOException that carries the response
            // description.
            if (response.isSuccessful() && response.body() != null) {
                Document doc = Jsoup.parse(response.body().string());
                // Only elements that carry all three classes count as results.
                Elements elements = doc.select("div.result.results_links_deep.web-result");
                for (Element el : elements) {
                    Element link = el.selectFirst("a.result__a");
                    // The snippet may be absent, and then it becomes an empty string.
                    Element snippet = el.selectFirst("a.result__snippet");
                    // A block without a title anchor is skipped entirely and does not count toward
                    // maxResults.
                    if (link != null) {
                        String href = link.attr("href");
                        // ddg的广告链接较多需要去除
                        if (cache.contains(href) || href.contains("duckduckgo.com/y.js")) {
                            continue;
                        }
                        cache.add(href);
                        Link result = new Link();
                        result.setTitle(link.text());
                        result.setUrl(href);
                        result.setSnippet(snippet != null ? snippet.text() : "");
                        results.add(result);
                        // A maxResults of 0 or less means no limit; with maxResults 3, the loop
                        // stops right after the third distinct link it keeps.
                        if (maxResults > 0 && results.size() >= maxResults) {
                            break;
                        }
                    }
                }
            } else {
                throw new IOException("Unexpected response: " + response);
            }
        }
        return results;
    }
}
