/*
 * Runs text through a sequence of LLM calls in which each step's prompt is combined with the
 * previous step's reply. The constructor builds one LLM with a single-turn memory window,
 * optionally customized by the caller. chain feeds each reply forward as the next input, logs
 * every step, and returns the last reply.
 */
package kd.ai.mindstack.lib.agents.chain;

import java.util.function.Consumer;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.memory.selector.MessageSelectors;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.observation.log.Logable;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Prompt Chain Agent (AI Agent)
 * <p>
 * A small Agent that supports Prompt Chaining. It runs a user input through several steps and each
 * step has its own prompt.
 */
public class PromptChainAgent implements Logable {
    protected final LLM llm;
    protected final Marker marker = MarkerFactory.getMarker(PromptChainAgent.class.getSimpleName());

    public PromptChainAgent() {
        this(null);
    }

    /**
     * The caller's customizer runs after the single-turn memory window is set, so it can replace
     * that setting. Passing null keeps the defaults.
     */
    public PromptChainAgent(Consumer<AgentBuilder<LLM>> llmBuilder) {
        AgentBuilder<LLM> builder = MindStack.llmBuilder()
                .memoryWindow(MessageSelectors.singleTurn());
        if (llmBuilder != null) {
            llmBuilder.accept(builder);
        }
        this.llm = builder.build();
    }

    /**
     * Sends the user input through the configured prompt chain and returns the final result.
     *
     * @param userInput the input of the first step in the chain.
     * @param stepPrompts prompts for all steps except the first step.
     * @return the result (AI reply) of the chain.
     */
    public String chain(String userInput, String... stepPrompts) {
        int step = 0;
        String response = userInput;
        // Step 0 logs the raw user input. The counter then advances once per prompt. With no step
        // prompts, userInput is returned unchanged.
        logger.info("\nSTEP {}:\n {}", step++, response);

        for (String prompt : stepPrompts) {
            // Wraps both parts in braces. For example, prompt "Summarize" and previous reply "abc"
            // become "{Summarize}\n {abc}".
            String input = String.format("{%s}\n {%s}", prompt, response);
            AIMessage am = llm.generate(input);
            logReply(am);
            // Only the non-think text moves on to the next step and becomes the final result.
            response = am.getNonThinkText();
            logger.info("\nSTEP {}:\n {}", step++, response);
        }

        return response;
    }

    protected void logReply(AIMessage am) {
        am.print();
    }
}
