/*
 * Holds the attribute keys for model configuration and the fixed strings used to wrap thinking
 * text and to strip the streaming data prefix. THINK_TAG_CONTENT_BEGIN and THINK_TAG_CONTENT_END
 * carry the newlines, so wrapped reasoning "r" reads "<think>\nr\n</think>\n\n".
 * THUNK_DATA_PREFIX_LEN is 5, the length of "data:".
 */
package kd.ai.mindstack.model.chat;

/**
 * Chat constants.
 */
public final class ChatConst {

    /**
     * The private constructor keeps this holder of constants from ever being instantiated.
     */
    private ChatConst() {
    }

    /**
     * The attribute representing the name of the model.
     */
    public static final String MODEL_ATTRIBUTE_NAME = "model";

    /**
     * The attribute representing the baseUrl of the model.
     */
    public static final String MODEL_ATTRIBUTE_BASE_URL = "baseUrl";

    /**
     * The attribute representing the apiKey of the model.
     */
    public static final String MODEL_ATTRIBUTE_API_KEY = "apiKey";

    /**
     * The attribute representing the type of the model.
     */
    public static final String MODEL_ATTRIBUTE_TYPE = "type";

    /**
     * The beginning tag for thinking content.
     */
    public static final String THINK_TAG_BEGIN = "<think>";

    /**
     * The ending tag for thinking content.
     */
    public static final String THINK_TAG_END = "</think>";

    /**
     * The beginning tag content for thinking content.
     */
    public static final String THINK_TAG_CONTENT_BEGIN = THINK_TAG_BEGIN + '\n';

    /**
     * The ending tag content for thinking content.
     */
    public static final String THINK_TAG_CONTENT_END = '\n' + THINK_TAG_END + "\n\n";

    /**
     * The prefix for streaming chunk data.
     */
    public static final String THUNK_DATA_PREFIX = "data:";

    /**
     * The length of the prefix for streaming chunk data.
     */
    public static final int THUNK_DATA_PREFIX_LEN = ChatConst.THUNK_DATA_PREFIX.length();

}
