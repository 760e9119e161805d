/*
 * Maps each media kind to the Media class that represents it, so code can go from a type constant
 * to its implementation through getMediaClass.
 */
package kd.ai.mindstack.data.media;

/**
 * 文件多模态类型
 */
public enum MediaType {
    TEXT(Text.class),
    IMAGE(Image.class),
    AUDIO(Audio.class),
    VIDEO(Video.class),
    DOCUMENT_FILE(DocumentFile.class);

    private final Class<? extends Media> mediaClass;

    MediaType(Class<? extends Media> mediaClass) {
        this.mediaClass = mediaClass;
    }

    public Class<? extends Media> getMediaClass() {
        return mediaClass;
    }
}
