/*
 * Converts an error object in a provider's JSON reply into a ChatException, using the error's type
 * field as the code.
 */
package kd.ai.mindstack.provider.model.chat.qwen;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.mindstack.exception.ChatException;
import kd.ai.mindstack.provider.model.chat.CommonChatModel;

public class QWenChatModel extends CommonChatModel {

    public QWenChatModel(Map<String, Object> modelConfig) {
        super(modelConfig);
    }

    @Override
    protected ChatException getError(JSONObject jsonObject) {

        if (jsonObject.get("error") != null) {

            // This provider reports the code under type, not code. For example, type "T" with
            // message "m" becomes "m(error_code=T)".
            String errorCode = jsonObject.getJSONObject("error").getString("type");
            String errorMsg = jsonObject.getJSONObject("error").getString("message");
            return new ChatException(errorMsg+"(error_code="+errorCode+")");
        }
        // A missing or null error key returns null.
        return null;
    }
}
