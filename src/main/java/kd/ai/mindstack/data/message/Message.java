/*
 * Minimal contract for chat messages: a MessageType and a text view.
 */
package kd.ai.mindstack.data.message;

public interface Message {

    /// 获取类型
    MessageType getType();

    /// 获取内容（如果包含多模态内容，只会返回文本内容，如需多模态内容，子类提供图片、语音等功能）
    String getText();
}
