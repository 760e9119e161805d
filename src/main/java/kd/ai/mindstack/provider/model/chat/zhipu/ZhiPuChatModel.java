/*
 * Converts an error object in a provider's JSON reply into a ChatException that carries its
 * message and code fields.
 */
package kd.ai.mindstack.provider.model.chat.zhipu;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.mindstack.exception.ChatException;
import kd.ai.mindstack.provider.model.chat.CommonChatModel;

public class ZhiPuChatModel extends CommonChatModel {

    public ZhiPuChatModel(Map<String, Object> modelConfig) {
        super(modelConfig);
    }

    @Override
    protected ChatException getError(JSONObject jsonObject) {

        // If the error key is present, the result is the message followed by "(error_code=" and
        // the code. A missing or null key returns null.
        if (jsonObject.get("error") != null){

            String errorCode = jsonObject.getJSONObject("error").getString("code");
            String errorMsg = jsonObject.getJSONObject("error").getString("message");
            return new ChatException(errorMsg+"(error_code="+errorCode+")");
        }
        return null;
    }
}
