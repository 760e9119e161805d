package kd.ai.mindstack.agent.memory;

import java.util.Collection;
import java.util.List;

import kd.ai.mindstack.data.message.Message;

/**
 * 历史记录接口，负责存储和检索所有历史消息
 * <p>
 * 该接口定义了消息历史记录的基本操作
 * 主要用于长期记忆存储
 */
public interface History {
    
    /**
     * 添加消息到历史记录
     * 
     * @param messages 一个或多个消息
     */
    void add(Message... messages);
    
    /**
     * 批量添加消息到历史记录
     * 
     * @param messages 消息集合
     */
    void add(Collection<Message> messages);
    
    /**
     * 获取最近N条消息
     * 
     * @param n 获取的数量
     * @return 最近N条消息列表
     */
    List<Message> getLastN(int n);
    
    /**
     * 获取所有消息
     * 
     * @return 所有消息列表
     */
    List<Message> getAll();
    
    /**
     * 清空历史记录
     */
    void clear();
    
}
