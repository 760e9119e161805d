/*
 * Converts an error object in a provider's JSON reply into a ChatException that carries the
 * error's message and code fields. The configuration map goes unchanged to the shared chat model.
 */
package kd.ai.mindstack.provider.model.chat.doubao;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.mindstack.exception.ChatException;
import kd.ai.mindstack.provider.model.chat.CommonChatModel;

public class DouBaoChatModel extends CommonChatModel {

    public DouBaoChatModel(Map<String, Object> modelConfig) {
        super(modelConfig);
    }

    @Override
    protected ChatException getError(JSONObject jsonObject) {

        if (jsonObject.get("error") != null){

            String errorCode = jsonObject.getJSONObject("error").getString("code");
            String errorMsg = jsonObject.getJSONObject("error").getString("message");
            // For example, code "X" and message "bad" produce "bad(error_code=X)".
            return new ChatException(errorMsg+"(error_code="+errorCode+")");
        }
        // A reply with no error key produces no exception.
        return null;
    }
}
