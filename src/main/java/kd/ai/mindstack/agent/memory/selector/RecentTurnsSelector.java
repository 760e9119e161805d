/*
 * Walks the history from the newest message backwards, collecting everything up to and including
 * the nth user message, then makes sure the latest system message sits at the front. n=0 yields
 * only that system message, and a negative n or a history no longer than n returns a copy of
 * everything.
 */
package kd.ai.mindstack.agent.memory.selector;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.data.message.MessageType;

/**
 * 最近 n 轮对话（n 从 1 开始计数）。
 *
 * <strong>注意</strong>：该 Selector 以 <strong>user 消息</strong> 作为轮次的分界，
 * 落在选中轮次内的系统消息、工具交互消息等会原样保留。
 *
 */
public class RecentTurnsSelector implements MessageSelector {
    /**
     * 选择的交互轮次
     */
    private final int n;

    /**
     * 构造函数
     *
     * @param n 最近 n 轮对话
     */
    public RecentTurnsSelector(int n) {
        this.n = n;
    }

    /**
     * 选择逻辑：
     * <li> - 当 n=0，只保留最新的系统消息
     * <li> - 当 n 为负数，或消息条数不超过 n，直接返回全部历史
     * <li> - 正常情况，从尾部逐个保留历史，直到第 n 条 user 消息
     * <li> - 额外保证开头含有最新系统消息
     *
     * @param allMessages 全部消息记录
     * @return 选择后的消息列表
     */
    @Override
    public List<Message> select(final List<Message> allMessages) {
        if (n >= 0 && allMessages.size() > n) {
            if (n == 0) {
                // 搜索最近的 系统消息
                for (int i = allMessages.size() - 1; i >= 0; i--) {
                    Message message = allMessages.get(i);
                    if (message.getType() == MessageType.SYSTEM) {
                        List<Message> history = new ArrayList<>();
                        history.add(message);
                        return history;
                    }
                }
                // With n=0 and no system message anywhere, the result is empty.
                return new ArrayList<>();
            } else {
                // 历史队列的处理方式
                List<Message> history = new LinkedList<>();
                // 是否复制了最新系统消息
                boolean lastSystemAdded = false;
                // 第几个 user 消息
                int turn = 0;
                for (int i = allMessages.size() - 1; i >= 0; i--) {
                    Message message = allMessages.get(i);
                    // Inserting at index 0 keeps chronological order; the LinkedList makes each
                    // front insertion constant time.
                    history.add(0, message);
                    if (message.getType() == MessageType.USER) {
                        ++turn;
                        if (turn == n) {
                            // The user message that completes the nth turn is already added before
                            // the break; with fewer than n user messages the loop reaches the
                            // start and keeps everything.
                            break;
                        }
                    } else if (!lastSystemAdded && message.getType() == MessageType.SYSTEM) {
                        lastSystemAdded = true;
                    }
                }

                // Example: [S, U1, A1, U2, A2] with n=1 collects [U2, A2], sees no system message,
                // and prepends S to give [S, U2, A2]; the system message found here always lies
                // before the window, so nothing is duplicated.
                if (!lastSystemAdded) {
                    // 未找到则额外添加最后一条系统消息
                    for (int i = allMessages.size() - 1; i >= 0; i--) {
                        Message message = allMessages.get(i);
                        if (message.getType() == MessageType.SYSTEM) {
                            history.add(0, message);
                            break;
                        }
                    }
                }
                return new ArrayList<>(history);
            }
        }
        return new ArrayList<>(allMessages);
    }
}
