/*
 * Checks that DuckDuckGoSearcher, pointed at the StandIn server's HTML page, parses titles, URLs
 * and snippets, drops the ad and the repeated link, and honours a result limit.
 */
package kd.ai.mindstack.lib.tools.websearcher.duckduckgo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.ai.mindstack.StandIn;

class DuckDuckGoSearcherTest {

    @Test
    void searchKeepsResultsWithoutAdsAndRepeatsUpToTheCap() throws IOException {
        System.setProperty("mindstack.duckduckgo.url", StandIn.SERVER.url("/html/"));
        DuckDuckGoSearcher searcher = new DuckDuckGoSearcher(5);

        // 语料中第一条是广告，第三条重复第二条
        List<Link> links = searcher.search("java", 3);
        // A limit of 3 yields three distinct non-ad links in page order.
        assertEquals(List.of("https://en.wikipedia.org/wiki/Java_(programming_language)", "https://openjdk.org/",
                "https://www.graalvm.org/javascript/"), links.stream().map(Link::getUrl).collect(Collectors.toList()));
        assertEquals("Java (programming language) - Wikipedia", links.get(0).getTitle());
        assertEquals("GraalJS is an ECMAScript compliant JavaScript engine that runs on the Java Virtual Machine & GraalVM.",
                links.get(2).getSnippet());
        // A limit of 0 returns 6 links rather than none.
        assertEquals(6, searcher.search("java", 0).size());
    }
}
