/*
 * Asks an LLM to pick a label for a text and maps the reply back to one of the given labels.
 * classify validates its arguments and builds a prompt from the bundled prompt_classify.md
 * template via createPrompt. It then sends the prompt, logs the reply through logReply, and scans
 * the reply text for a label, throwing ClassifyException when none appears.
 */
package kd.ai.mindstack.lib.agents.classify;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.exception.ClassifyException;
import kd.ai.mindstack.observation.log.Logable;
import kd.ai.mindstack.utils.StringUtil;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Classify Agent (AI Agent)
 * <p>
 * Determines if some input text matches a provided classification.
 */
public class ClassifyAgent implements Logable {
    protected final LLM llm;
    protected final Marker marker = MarkerFactory.getMarker(ClassifyAgent.class.getSimpleName());

    public ClassifyAgent() {
        this(null);
    }

    public ClassifyAgent(Consumer<AgentBuilder<LLM>> llmBuilder) {
        AgentBuilder<LLM> builder = MindStack.llmBuilder();
        if (llmBuilder != null) {
            llmBuilder.accept(builder);
        }
        this.llm = builder.build();
    }

    /**
     * Classifies the given `content` to one of the given `classifications`.
     *
     * @param content         the content to classify
     * @param classifications the target classifications
     * @return the classification of `content` that the reply matches.
     * @throws ClassifyException if the reply matches none of the classifications.
     */
    public String classify(String content, String... classifications) throws ClassifyException {
        // Bad arguments raise IllegalArgumentException before any LLM call. Only an unmatched
        // reply produces ClassifyException.
        if (content == null || StringUtil.isBlank(content)) {
            throw new IllegalArgumentException("content cannot be null or blank");
        }
        if (classifications == null || classifications.length == 0) {
            throw new IllegalArgumentException("classifications cannot be empty");
        }

        // Build the prompt
        Prompt prompt = createPrompt(content, classifications);

        // Ask the AI
        AIMessage am = llm.generate(prompt);
        logReply(am);

        // Check result
        String reply = am.getNonThinkText();
        String replyLowerCase = reply.toLowerCase();
        // Matching is a case-insensitive substring test, and the longest label the reply contains
        // wins. With labels {"spam", "not spam"}, the reply "Not spam" returns "not spam", though
        // it contains "spam" too. The original label string is returned, untrimmed and in its
        // original case.
        String matched = null;
        for (String classification : classifications) {
            if (replyLowerCase.contains(classification.toLowerCase())
                    && (matched == null || classification.length() > matched.length())) {
                matched = classification;
            }
        }
        if (matched != null) {
            return matched;
        }

        // The message lists all labels and the full reply, to show why no label matched.
        throw new ClassifyException("Cannot classify to one of " + Arrays.asList(classifications) + ": " + reply);
    }

    /**
     * The prompt lists trimmed, non-empty labels joined by commas without spaces. For example, {"
     * a", "", "b "} becomes "a,b". The matching loop still uses the untrimmed originals.
     */
    protected Prompt createPrompt(String content, String... classifications) {
        // Join the classifications into a comma-separated string.
        String classificationString = Arrays.stream(classifications)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining(","));

        // Build the prompt
        return Prompt.load("prompt_classify.md", ClassifyAgent.class)
                .param("content", content)
                .param("classifications", classificationString);
    }

    /**
     * Logs each non-blank line of the reply separately under this agent's marker.
     */
    protected void logReply(AIMessage am) {
        am.stream()
                .filter(line -> !StringUtil.isBlankLine(line))
                .forEach(line -> logger.info(marker, line));
    }
}
