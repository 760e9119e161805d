/*
 * Immutable holder for an article's title, body text and image URLs, with a shortened text form
 * for printing.
 */
package kd.ai.mindstack.lib.tools.websearcher.news;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Article {
    private final String title;
    private final String content;
    private final Set<String> imageUrls;

    public Article(String title, String content, Set<String> imageUrls) {
        this.title = title;
        this.content = content;
        // Copies the passed set so later changes by the caller do not show here, then wraps the
        // copy read-only; imageUrls must not be null.
        this.imageUrls = Collections.unmodifiableSet(new HashSet<>(imageUrls));
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Set<String> getImageUrls() {
        return imageUrls;
    }

    @Override
    public String toString() {
        // Prints at most the first 500 characters of content and always appends "...", even when
        // the content is shorter than that.
        return "Title: " + title + "\nContent: " + content.substring(0, Math.min(500, content.length())) +
                "...\nImages: " + imageUrls;
    }
}
