/*
 * Reads error details from the nested error object in this provider's response JSON.
 */
package kd.ai.mindstack.provider.model.chat.deepseek;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.mindstack.exception.ChatException;
import kd.ai.mindstack.provider.model.chat.CommonChatModel;

/**
 * Deepseek的返回结果与Openai格式有差异，需要重写getError方法
 */
public class DeepSeekChatModel extends CommonChatModel {
    public DeepSeekChatModel(Map<String, Object> modelConfig) {
        super(modelConfig);
    }

    @Override
    protected ChatException getError(JSONObject jsonObject) {
        // Returns null when there is no error field; otherwise message Bad with code 400 gives the
        // exception text Bad(error_code=400).
        if (jsonObject.get("error") != null) {
            String errorCode = jsonObject.getJSONObject("error").getString("code");
            String errorMsg = jsonObject.getJSONObject("error").getString("message");
            return new ChatException(errorMsg + "(error_code=" + errorCode + ")");
        }

        return null;
    }
}
