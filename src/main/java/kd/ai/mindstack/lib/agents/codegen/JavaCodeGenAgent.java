/*
 * Generates Java code with two LLMs, a generator and a reviewer, each built with its own system
 * prompt loaded next to this class. generate alternates the two until the reviewer approves or the
 * iteration limit is reached. It then returns the first java code block of the last generation.
 */
package kd.ai.mindstack.lib.agents.codegen;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.output.parser.CodeBlockExtractor;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.observation.log.Logable;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Java Code Generation Agent (AI Agent)
 * <p>
 * A configurable, basic Java code generation Agent. It takes an user query as input and generates
 * Java code as the result.
 */
public class JavaCodeGenAgent implements Logable {
    protected final LLM genner;
    protected final LLM reviewer;
    protected final Marker marker = MarkerFactory.getMarker(JavaCodeGenAgent.class.getSimpleName());

    public JavaCodeGenAgent() {
        AgentBuilder<LLM> gennerBuilder = MindStack.llmBuilder()
                .system(Prompt.load("prompt_genner.md", JavaCodeGenAgent.class));

        AgentBuilder<LLM> reviewerBuilder = MindStack.llmBuilder()
                .system(Prompt.load("prompt_reviewer.md", JavaCodeGenAgent.class));

        // Runs before the builders are built, so a subclass override can change either builder.
        // The override runs inside the constructor, while genner and reviewer are still null, so
        // it must not use them.
        init(gennerBuilder, reviewerBuilder);

        this.genner = gennerBuilder.build();
        this.reviewer = reviewerBuilder.build();
    }

    /**
     * The init method, it's for override.
     */
    protected void init(AgentBuilder<LLM> gennerBuilder, AgentBuilder<LLM> reviewerBuilder) {
    }

    /**
     * Generates Java code for a user question.
     *
     * @param userQuestion  the user query to generate Java code for
     * @param maxIterations the generation/review iteration count
     * @return the generated Java code
     */
    public String generate(String userQuestion, int maxIterations) {
        String gennerInput = userQuestion;
        String generation = null;

        // The generator first receives the user question. After a rejection it receives only the
        // reviewer's text. The reviewer always sees the original question plus the newest
        // generation. A review containing "<OK>" ends the loop. With maxIterations of zero or less
        // the loop never runs and generation is still null when extracted.
        for (int i = 0; i < maxIterations; i++) {
            // Generate code
            AIMessage am = genner.generate(gennerInput);
            logger.info("[Genner]");
            logReply(am);

            // Review generated code
            generation = am.getNonThinkText();
            am = reviewer.generate(userQuestion + "\n" + generation);
            logger.info("[Reviewer]");
            logReply(am);

            // Check if approved
            String review = am.getNonThinkText();
            if (review.contains("<OK>")) {
                logger.info("Code review OK.");
                break;
            }

            // Rejected, update generation prompt (generation-review iteration)
            gennerInput = review;
        }

        // Extract code block from the last generation round
        generation = CodeBlockExtractor.extractFirst("java", generation);
        // If the limit is reached without approval, this holds the code extracted from the last
        // unapproved generation.
        return generation;
    }

    protected void logReply(AIMessage am) {
        am.print();
    }
}
