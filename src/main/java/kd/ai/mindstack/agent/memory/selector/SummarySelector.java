/*
 * Replaces the whole history with one system message: it renders every message as a "role: text"
 * line, keeps at most the newest oneTurnMaxChars characters, wraps that transcript in a prompt
 * stating the character limit, and asks a freshly built LLM for the summary. Every select call
 * makes one model call, even for an empty history.
 */
package kd.ai.mindstack.agent.memory.selector;

import java.util.Collections;
import java.util.List;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.data.message.SystemMessage;

/**
 * 对话摘要出内容的 Selector，使用 LLM 压缩模型
 *
 */
public class SummarySelector implements MessageSelector {

    /**
     * max summary characters to produce
     */
    private final int maxSummaryChars;

    /**
     * 一次交互全部内容的摘要阈值
     */
    private final int oneTurnMaxChars;

    /**
     * 用于生成摘要的模型
     */
    private final String summaryModel;

    /**
     * SummarySelector construct function, use default oneTurnMaxChars = 20000
     *
     * @param maxSummaryChars max summary characters to produce
     * @param summaryModel summary extraction model
     */
    public SummarySelector(int maxSummaryChars, String summaryModel) {
        this(maxSummaryChars, summaryModel, 20_000);
    }

    /**
     * SummarySelector construct function
     *
     * @param maxSummaryChars max summary characters to produce
     * @param oneTurnMaxChars max chars of one transcript to include (will truncate from the tail)
     * @param summaryModel summary extraction model
     */
    public SummarySelector(int maxSummaryChars, String summaryModel, int oneTurnMaxChars) {
        // Both limits must be positive; summaryModel is not checked and is passed to the LLM
        // builder as given.
        if (maxSummaryChars <= 0) {
            throw new IllegalArgumentException("maxSummaryChars must be > 0");
        }
        if (oneTurnMaxChars <= 0) {
            throw new IllegalArgumentException("oneTurnMaxChars must be > 0");
        }

        this.maxSummaryChars = maxSummaryChars;
        this.oneTurnMaxChars = oneTurnMaxChars;
        this.summaryModel = summaryModel;
    }

    @Override
    public List<Message> select(List<Message> allMessages) {
        final StringBuilder transcript = new StringBuilder();
        for (final Message m : allMessages) {
            final String roleLabel = m.getType().getValue();
            // For AI messages only the non-thinking text goes into the transcript; null text
            // becomes an empty string and surrounding whitespace is trimmed.
            final String text = safeText(m instanceof AIMessage ? ((AIMessage) m).getNonThinkText() : m.getText());
            transcript.append(roleLabel).append(": ").append(text).append("\n");
        }

        String s = transcript.toString();
        if (s.length() > oneTurnMaxChars) {
            // keep the most recent part if too long
            s = s.substring(s.length() - oneTurnMaxChars);
            // try to start at a boundary (avoid cutting mid-line)
            final int firstNewline = s.indexOf('\n');
            // if found a newline near the beginning, start after it
            if (firstNewline > 0 && firstNewline < 200) {
                s = s.substring(firstNewline + 1);
            }
        }

        // build instruction/prompt for the LLM: ask for a concise summary with explicit length limit.
        final String summaryPrompt = buildSummaryPrompt(s, this.maxSummaryChars);

        // A new LLM is built on each call from the configured summaryModel.
        LLM llm = MindStack.llmBuilder().model(summaryModel).build();
        AIMessage am = llm.generate(summaryPrompt);
        // The length limit is only stated in the prompt; the reply's non-thinking text is used as
        // returned.
        final SystemMessage systemMessage = new SystemMessage(am.getNonThinkText());

        // The result is an immutable single-element list, so a following selector in a chain must
        // not modify it in place.
        return Collections.singletonList(systemMessage);
    }

    private String safeText(String t) {
        if (t == null) return "";
        return t.trim();
    }

    /**
     * maxChars appears twice, in the requirements and again after the transcript, and the
     * transcript is fenced by BEGIN/END markers with the newest messages last.
     */
    private String buildSummaryPrompt(String transcript, int maxChars) {
        final StringBuilder s = new StringBuilder(256);
        s.append("You are a concise summarization assistant.\n");
        s.append(
                "Task: Read the conversation transcript below and produce a concise summary in plain text.\n");
        s.append("Requirements:\n");
        s.append("1) The summary must be at most ")
                .append(maxChars)
                .append(" characters long (count characters, not tokens).\n");
        s.append(
                        "2) Output only the summary text — do NOT include any commentary, explanation, prefixes like \"Summary:\" or other metadata.\n")
                .append("3) Focus on key points, decisions, and actionable items. If applicable, list up to 3 short action items.\n")
                .append("4) Use complete sentences; keep it as short and informative as possible.\n")
                .append("\n");

        s.append("Conversation transcript (most recent messages at the bottom):\n");
        s.append("-----BEGIN TRANSCRIPT-----\n");
        s.append(transcript).append("\n");
        s.append("-----END TRANSCRIPT-----\n\n");

        s.append("Important: The response must be plain text only and no longer than ")
                .append(maxChars)
                .append(" characters.\n");
        return s.toString();
    }
}
