/*
 * Static factory methods that hand out MessageSelector implementations; each call creates a new
 * selector, except all(), which returns the shared AllMessagesSelector instance.
 */
package kd.ai.mindstack.agent.memory.selector;

/**
 * 便捷工厂类，提供常用 selector 实例。
 *
 */
public final class MessageSelectors {
    /**
     * 工具类，禁止实例化
     */
    private MessageSelectors() {}

    /**
     * 加载全部历史。
     *
     * @return 消息选择器
     */
    public static MessageSelector all() {
        return AllMessagesSelector.INSTANCE;
    }

    /**
     * 最近 n 条历史。
     *
     * @param n 从队列尾部选择的消息条数
     * @return 消息选择器
     */
    public static MessageSelector recent(int n) {
        return new RecentMessagesSelector(n);
    }

    /**
     * 最近 n 轮对话（user-assistant pair）。
     *
     * @param n 最近轮数
     * @return 消息选择器
     */
    public static MessageSelector recentTurns(int n) {
        return new RecentTurnsSelector(n);
    }

    /**
     * 仅加载最近一轮。
     *
     * @return 消息选择器
     */
    public static MessageSelector singleTurn() {
        return new SingleTurnSelector();
    }

    /**
     * 历史用 LLM 生成的短摘要替代。
     *
     * @param maxSummaryChars 摘要文本最大长度
     * @param summaryModel 摘要使用的模型
     * @return 消息选择器
     */
    public static SummarySelector summary(int maxSummaryChars, String summaryModel) {
        // Declared as SummarySelector rather than MessageSelector; the constructor rejects a
        // maxSummaryChars of zero or less with IllegalArgumentException and uses a
        // 20,000-character transcript limit.
        return new SummarySelector(maxSummaryChars, summaryModel);
    }

    /**
     * 按 token 预算装载。
     *
     * @param maxTokens 允许使用的最大 token 数
     * @return 消息选择器
     */
    public static MessageSelector maxTokens(int maxTokens) {
        return new TokenLimitedSelector(maxTokens);
    }

    /**
     * 组合 selector，按顺序应用多个 selector。
     *
     * @param selectors 多个选择器
     * @return 组合选择器
     */
    public static MessageSelector compose(MessageSelector... selectors) {
        // Order matters: compose(recent(20), summary(500, model)) summarizes only the last twenty
        // messages, whereas compose(summary(500, model), recent(20)) summarizes everything and
        // then keeps its one-message result.
        return new CompositeMessageSelector(selectors);
    }
}
