package kd.ai.mindstack.agent.reasoner;

import kd.ai.mindstack.agent.reasoner.non.NonReasoner;
import kd.ai.mindstack.agent.reasoner.structured.StructuredReasoner;

/**
 * A utility class for managing different types of reasoners.
 * This class provides access to reasoner instances with specific reasoning strategies.
 */
public final class Reasoners {

    /**
     * Private constructor to prevent instantiation of the utility class.
     */
    private Reasoners() {
    }

    /**
     * A reasoner that does not perform any reasoning.
     * This can be used as a default or no-op reasoner.
     */
    public static final Reasoner NON_REASON = NonReasoner.INSTANCE;

    /**
     * A reasoner that performs structured reasoning.
     *
     * <h2>What it does:</h2>
     * This reasoner collects reasoning steps and then gives the AI a chance to review all
     * reasoning steps to complete the final answer.
     */
    public static final Reasoner STRUCTURED_REASONER = new StructuredReasoner();
}
