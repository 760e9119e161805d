/*
 * A local token counter that backs TokenCountEstimateModel.DEFAULT. It looks up a jtokkit encoding
 * by type and counts tokens without calling any remote model.
 */
package kd.ai.mindstack.model.estimator;

import com.knuddels.jtokkit.Encodings;
import com.knuddels.jtokkit.api.Encoding;
import com.knuddels.jtokkit.api.EncodingRegistry;
import com.knuddels.jtokkit.api.EncodingType;

/**
 * token计数预估模型
 */
final class InnerTokenCountEstimateModel implements TokenCountEstimateModel {
    /**
     * One default jtokkit registry, built once when the class loads and shared by every count.
     */
    private static final EncodingRegistry ENCODING_REGISTRY = Encodings.newDefaultEncodingRegistry();

    @Override
    public int count(final String text, final EncodingType encodingType) {
        final Encoding encoding = ENCODING_REGISTRY.getEncoding(encodingType);
        return encoding.countTokensOrdinary(text);
    }

    @Override
    public String getModel() {
        return "DefaultTokenCountEstimator";
    }

}
