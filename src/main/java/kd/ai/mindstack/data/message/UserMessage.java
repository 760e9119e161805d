/*
 * Holds a user chat message made of text, given directly or through a supplier, plus media
 * attachments kept in the order they are added.
 */
package kd.ai.mindstack.data.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import kd.ai.mindstack.data.media.Media;

public final class UserMessage extends AbstractMessage {
    private final List<Media> media = new ArrayList<>();

    public UserMessage(String text) {
        super(MessageType.USER, text);
    }

    public UserMessage(Supplier<String> textSupplier) {
        super(MessageType.USER, textSupplier);
    }

    /**
     * Returns this message so several addMedia calls can be chained.
     */
    public UserMessage addMedia(Media media) {
        this.media.add(media);
        return this;
    }

    /**
     * The returned list is a read-only view, so media can only be added through addMedia, and
     * later additions show through it.
     */
    public List<Media> getMedia() {
        return Collections.unmodifiableList(media);
    }
}
