/*
 * DOCUMENT_FILE media attached to a message; nothing reads its content yet, so it only names its type.
 */
package kd.ai.mindstack.data.media;

public class DocumentFile implements Media {

    @Override
    public MediaType getType() {
        return MediaType.DOCUMENT_FILE;
    }
}
