/*
 * Fixes RecentTurnsSelector at one turn: the last user message onward, plus the latest system
 * message.
 */
package kd.ai.mindstack.agent.memory.selector;

/**
 * 只加载最近一轮对话。
 * <p>
 * 本质等同于 n=1 的 {@link RecentTurnsSelector}。
 *
 */
public final class SingleTurnSelector extends RecentTurnsSelector {

    /**
     * 构造函数
     */
    public SingleTurnSelector() {
        super(1);
    }
}
