package kd.ai.mindstack.agent.memory.selector;

import java.util.List;

import kd.ai.mindstack.data.message.Message;

/**
 * 纯函数式策略接口：决定哪些已持久化历史需要在本轮加载到模型上下文。
 *
 */
public interface MessageSelector {
    /**
     * 返回部分历史
     *
     * @return 裁剪 / 处理后的消息列表
     */
    List<Message> select(List<Message> allMessages);
}
