/*
 * Chat model that passes its configuration map straight to the default chat model without changes.
 */
package kd.ai.mindstack.provider.model.chat;

import java.util.Map;

import kd.ai.mindstack.model.chat.DefaultChatModel;

/**
 * 通用聊天模型，默认兼容Openai格式的调用方式。
 * 需要自定义聊天模型对象的可以继承此类或实现ChatModel接口。
 */
public class CommonChatModel extends DefaultChatModel {
    public CommonChatModel(Map<String, Object> modelConfig) {
        super(modelConfig);
    }
}
