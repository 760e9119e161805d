/*
 * Helpers for model output and prompt arguments. Two functions separate a leading think block from
 * the reply text. renderArgs replaces Prompt arguments in place with their rendered text and
 * merges their model options into the agent context.
 */
package kd.ai.mindstack.utils;

import java.util.function.Predicate;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.engine.AgentContextImpl;
import kd.ai.mindstack.agent.prompt.Prompt;

public final class AgentUtil {

    /**
     * Remove thinking prefix from thinking llm response
     */
    public static String removeThinking(String msg) {
        // lastIndexOf keeps only what follows the final closing tag, trimmed; e.g.
        // "<think>a</think> hi " gives "hi". Without a closing tag the message comes back
        // unchanged and untrimmed.
        int p = msg.lastIndexOf("</think>");
        if (p != -1) {
            msg = msg.substring(p + "</think>".length()).replaceAll("^[\\s\\n\\r]+|[\\s\\n\\r]+$", "");
        }
        return msg;
    }

    /**
     * Split Prompt text to (Think Text, Prompt Content) result
     */
    public static Tuple<String, String> splitThinkingAndContent(String text) {
        // Null or blank text gives a tuple of (null, null).
        if (StringUtil.isNullOrBlank(text)) {
            return new Tuple<>(null, null);
        }
        String thinking = null;
        String content = null;
        // Text that does not start exactly with the opening tag, even after leading spaces, is
        // taken wholly as content. If the closing tag is missing, everything after the opening tag
        // is thinking and content stays null; e.g. "<think>plan" gives ("plan", null).
        if (text.startsWith("<think>")) {
            int p = text.indexOf("</think>");
            if (p != -1) {
                thinking = text.substring("<think>".length(), p);
                content = StringUtil.trimWhitespaceAndNewlines(text.substring(p + "</think>".length()));
            } else {
                thinking = text.substring("<think>".length());
            }
            // Empty content becomes null, so callers can test for its absence with a null check
            // alone.
            if (content != null && content.isEmpty()) {
                content = null;
            }
        } else {
            content = text;
        }
        if (thinking != null) {
            thinking = thinking.replaceAll("^[\\s\\n\\r]+|[\\s\\n\\r]+$", "");
        }
        if (content != null) {
            content = content.replaceAll("^[\\s\\n\\r]+|[\\s\\n\\r]+$", "");
        }
        return new Tuple<>(thinking, content);
    }

    public static void renderArgs(Object[] args, AgentContext context) {
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                // The caller's array is changed in place: each Prompt is replaced by its rendered
                // result, and any other argument stays as it is.
                if (arg instanceof Prompt) {
                    args[i] = ((Prompt) arg).render(context);
                    mergeModelOptions((Prompt) arg, context);
                }
            }
        }
    }

    public static void mergeModelOptions(Prompt prompt, AgentContext context) {
        // The context must be an AgentContextImpl or the cast throws; options are merged only when
        // a condition is set, the prompt has model options and the condition accepts the prompt.
        Predicate<Prompt> condition = ((AgentContextImpl) context).getMergeModelOptionsCondition();
        if (condition != null && prompt.getModelOptions() != null && condition.test(prompt)) {
            ((AgentContextImpl) context).mergeRuntimeModelOptions(prompt.getModelOptions());
        }
    }
}
