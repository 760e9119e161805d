/*
 * Estimates token counts for text and chat messages. Every overload funnels into count(text,
 * encodingType), with O200K_BASE as the default encoding.
 */
package kd.ai.mindstack.model.estimator;

import com.knuddels.jtokkit.api.EncodingType;

import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.model.Model;

/**
 * token计数预估模型定义
 */
public interface TokenCountEstimateModel extends Model {

    TokenCountEstimateModel DEFAULT = new InnerTokenCountEstimateModel();

    default int count(final String text) {
        return count(text, EncodingType.O200K_BASE);
    }

    int count(final String text, final EncodingType encodingType);

    default int count(final Message message) {
        // A message costs the tokens of its type value plus those of its text. For example, 1
        // token for the type and 12 for the text gives 13.
        int totalCount = count(message.getType().getValue());
        totalCount += count(message.getText());
        return totalCount;
    }

    default int count(final Iterable<Message> messages) {
        // An empty iterable yields 0.
        int totalCount = 0;
        for (final Message message : messages) {
            totalCount += count(message);
        }
        return totalCount;
    }

}
