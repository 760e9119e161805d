/*
 * Builds an agent specification for a method by reading its @Agent annotation into a spec and
 * merging it with a spec made from a default annotation that ToolParser derives from the method
 * itself. Values set on the annotation win; name, description, inputs and output fall back to
 * the derived defaults, and an input count that disagrees with the method is rejected.
 */
package kd.ai.mindstack.agent.spec;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.annotation.Nonnull;

import kd.ai.mindstack.agent.spec.annotation.Agent;
import kd.ai.mindstack.agent.spec.annotation.P;
import kd.ai.mindstack.agent.tool.service.ToolParser;
import kd.ai.mindstack.exception.MindStackException;
import kd.ai.mindstack.utils.StringUtil;

/**
 * AgentSpec is a final class that represents a specification for an agent.
 * It extends ToolSpec and provides methods to create and manipulate agent specifications.
 */
public final class AgentSpec extends ToolSpec {

    /**
     * Creates an AgentSpec instance from a given Method.
     * It combines the method's Agent annotation with defaults derived from the method itself.
     *
     * @param method the method from which the AgentSpec is created
     * @return a new AgentSpec instance
     */
    public static AgentSpec from(final Method method) {
        // Null when the method carries no @Agent, in which case the derived defaults are used as
        // they are.
        Agent agent = method.getAnnotation(Agent.class);
        Agent defaultAgent = ToolParser.createAgentAnnotation(method);
        return fillWithDefault(from(agent), from(defaultAgent));
    }

    /**
     * Fills missing values in the given AgentSpec with default values from the provided methodDefaultSpec.
     *
     * @param spec the AgentSpec to fill
     * @param methodDefaultSpec the default values to fill in
     * @return the filled AgentSpec
     */
    private static AgentSpec fillWithDefault(AgentSpec spec, @Nonnull AgentSpec methodDefaultSpec) {
        if (spec == null) {
            return methodDefaultSpec;
        }

        // Fill missing name with default value
        if (StringUtil.isNullOrBlank(spec.getName())) {
            spec.setName(methodDefaultSpec.getName());
        }
        // Fill missing description with default value
        if (StringUtil.isNullOrBlank(spec.getDescription())) {
            spec.setDescription(methodDefaultSpec.getDescription());
        }

        // Fill missing input parameters with default values
        if (spec.getInput() == null || spec.getInput().length == 0) {
            spec.setInput(methodDefaultSpec.getInput());
        } else if (spec.getInput().length != methodDefaultSpec.getInput().length) {
            // Example: an annotation listing two parameters on a three-parameter method lands
            // here; by this point a blank annotation name has already been replaced, so the
            // message shows the filled-in name.
            throw new MindStackException("Parameter definition count mismatch for method '" + spec.getName() + "'. Please check the @Agent annotation.");
        } else {
            for (int i = 0, n = spec.getInput().length; i < n; i++) {
                PSpec pSpec = PSpec.fillWithDefault(spec.getInput()[i], methodDefaultSpec.getInput()[i]);
                // Each annotation parameter is merged by position with the derived one and stored
                // back into the spec's own input array, so order in the annotation must match the
                // method's parameters.
                spec.getInput()[i] = pSpec;
            }
        }

        // Fill missing output with default value
        if (spec.getOutput() == null) {
            spec.setOutput(methodDefaultSpec.getOutput());
        } else {
            PSpec output = PSpec.fillWithDefault(spec.getOutput(), methodDefaultSpec.getOutput());
            spec.setOutput(output);
        }

        return spec;
    }

    /**
     * Creates an AgentSpec instance from an Agent annotation.
     *
     * @param agent the Agent annotation to create the AgentSpec from
     * @return a new AgentSpec instance, or null if the provided Agent is null
     */
    private static AgentSpec from(Agent agent) {
        if (agent == null) {
            return null;
        }
        AgentSpec spec = new AgentSpec();
        spec.setName(agent.name());
        // Description lines are joined with newlines, so {"a", "b"} becomes "a\nb".
        spec.setDescription(StringUtil.join("\n", Arrays.stream(agent.description()).toArray()));

        // Fill input parameters if available
        P[] input = agent.input();
        if (input != null) {
            PSpec[] inputSpecs = new PSpec[input.length];
            for (int i = 0; i < input.length; i++) {
                inputSpecs[i] = PSpec.from(input[i]);
            }
            spec.setInput(inputSpecs);
        }

        // Output, system and user specs are built even when the annotation leaves them at their
        // defaults, and MessageSpec.from validates each message spec as it is built.
        spec.setOutput(PSpec.from(agent.output()));

        spec.setModerate(agent.moderate());

        spec.setSystem(MessageSpec.from(agent.system()));
        spec.setUser(MessageSpec.from(agent.user()));
        spec.setAppId(agent.appId());

        return spec;
    }

    /**
     * Private constructor to prevent external instantiation.
     */
    private AgentSpec() {
    }
}
