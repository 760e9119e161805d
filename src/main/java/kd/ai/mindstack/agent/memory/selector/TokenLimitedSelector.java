/*
 * Fills a window from the newest message backwards until the next message would push the estimated
 * token total over maxTokens, returning the kept messages in their original order.
 */
package kd.ai.mindstack.agent.memory.selector;

import java.util.ArrayList;
import java.util.List;

import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.model.estimator.TokenCountEstimateModel;

/**
 * 按 token 预算装载消息历史。
 *
 */
public class TokenLimitedSelector implements MessageSelector {
    /** 允许装载的最大 token 数 */
    private final int maxTokens;

    /**
     * 按 token 预算装载消息历史。
     *
     */
    public TokenLimitedSelector() {
        // 默认最大 128k token
        this(1024 * 128);
    }

    /**
     * 按 token 预算装载消息历史。
     *
     * @param maxTokens 允许使用的最大 token 数
     */
    public TokenLimitedSelector(int maxTokens) {
        this.maxTokens = maxTokens;
    }

    /**
     * 返回部分历史
     *
     * @return 裁剪 / 处理后的消息列表
     */
    @Override
    public List<Message> select(List<Message> allMessages) {
        int totalTokens = 0;
        List<Message> window = new ArrayList<>(10);

        for (int i = allMessages.size() - 1; i >= 0; i--) {
            Message message = allMessages.get(i);
            int messageTokens = estimateTokens(message.getText());

            if (totalTokens + messageTokens > maxTokens) {
                // Stops at the first message that does not fit, without trying older, smaller
                // ones; e.g. a budget of 100 and costs 30, 50, 40 (oldest to newest) keep the 50
                // and 40 messages, and a newest message above the budget gives an empty list.
                break;
            }
            window.add(0, message);
            totalTokens += messageTokens;
        }

        return window;
    }

    private int estimateTokens(String text) {
        // 只有工具调用的助手消息没有文本
        if (text == null) {
            return 0;
        }
        TokenCountEstimateModel estimateModel =
                DefaultConfiguration.get().tokenCountEstimateModel();
        if (estimateModel != null) {
            return estimateModel.count(text);
        }

        // 默认 每个字符占据 0.8 个 token
        return (int) (text.length() * 0.8);
    }
}
