/*
 * VIDEO media attached to a message; nothing reads its content yet, so it only names its type.
 */
package kd.ai.mindstack.data.media;

public class Video implements Media {

    @Override
    public MediaType getType() {
        return MediaType.VIDEO;
    }
}
