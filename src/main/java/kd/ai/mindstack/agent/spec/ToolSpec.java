/*
 * Describes a tool exposed to a model: name, description, app id, parameter and output specs, a
 * moderation flag and system and user message specs. A spec for a method is made by reading its
 * @Tool annotation and merging it with a default annotation that ToolParser derives from the
 * method, so annotated values win and missing ones fall back to the derived defaults.
 * genFunctionSchema and genFunctionSchemaMap turn the spec into a function schema through
 * ToolSpecBuilder, folding each parameter's type schema into its entry, while equality and hashing
 * use only the name.
 */
package kd.ai.mindstack.agent.spec;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import kd.ai.mindstack.agent.spec.annotation.P;
import kd.ai.mindstack.agent.spec.annotation.Tool;
import kd.ai.mindstack.agent.tool.service.ToolParser;
import kd.ai.mindstack.exception.MindStackException;
import kd.ai.mindstack.utils.JsonUtil;
import kd.ai.mindstack.utils.StringUtil;

/**
 * ToolSpec represents a specification for a tool.
 * It contains information about the tool's name, description, input parameters, output parameter, and other optional features.
 *
 * The class provides methods to initialize and manipulate tool specifications, as well as utilities for generating JSON schemas and comparing tool specifications.
 */
public class ToolSpec {
    /** The name of the tool. */
    private String name;
    /** The description of the tool. */
    private String description;
    /** The application ID associated with the tool. */
    private String appId = "sys";
    /** An array of input parameter specifications. */
    private PSpec[] input;
    /** The output parameter specification. */
    private PSpec output;
    /** A flag indicating whether the tool should be moderated. */
    private boolean moderate;
    /** The system message specification. */
    private MessageSpec system;
    /** The user message specification. */
    private MessageSpec user;

    /**
     * Initializes a ToolSpec object for a given method.
     * This method takes a Method object as an argument and returns a ToolSpec object.
     *
     * @param method The method to create a ToolSpec object for.
     * @return A ToolSpec object representing the given method.
     */
    public static ToolSpec from(final Method method) {
        // Null when the method has no @Tool annotation; the derived spec is then used unchanged.
        Tool tool = method.getAnnotation(Tool.class);
        // The derived annotation supplies the non-null default for every fallback in
        // fillWithDefault.
        Tool defaultTool = ToolParser.createToolAnnotation(method);
        return fillWithDefault(from(tool), from(defaultTool));
    }

    /**
     * Fills in a ToolSpec object with default values from a methodDefaultSpec object.
     * This method takes a ToolSpec object and a default ToolSpec object as arguments.
     * It fills in the missing values in the ToolSpec object with the values from the methodDefaultSpec object.
     *
     * @param spec The ToolSpec object to fill in.
     * @param methodDefaultSpec The default ToolSpec object to fill in missing values.
     * @return The filled in ToolSpec object.
     */
    private static ToolSpec fillWithDefault(ToolSpec spec, @Nonnull ToolSpec methodDefaultSpec) {
        if (spec == null) {
            return methodDefaultSpec;
        }
        // Set name
        if (StringUtil.isNullOrBlank(spec.getName())) {
            // A blank or missing annotation name is replaced first, so the count-mismatch message
            // below shows the filled-in name.
            spec.setName(methodDefaultSpec.getName());
        }
        // Set description
        if (StringUtil.isNullOrBlank(spec.getDescription())) {
            spec.setDescription(methodDefaultSpec.getDescription());
        }

        // Set input parameters
        if (spec.getInput() == null || spec.getInput().length == 0) {
            // An empty or missing input list takes all derived parameters; a non-empty one must
            // match their count exactly. Example: three annotated parameters on a two-parameter
            // method stop with a MindStackException.
            spec.setInput(methodDefaultSpec.getInput());
        } else if (spec.getInput().length != methodDefaultSpec.getInput().length) {
            throw new MindStackException("Parameter definition count mismatch for method '" + spec.getName() + "'. Please check the @Tool annotation.");
        } else {
            for (int i = 0, n = spec.getInput().length; i < n; i++) {
                PSpec pSpec = PSpec.fillWithDefault(spec.getInput()[i], methodDefaultSpec.getInput()[i]);
                // Parameters are merged by position and written back into the spec's own array, so
                // annotation order must follow the method's parameter order; each merge only
                // borrows type and schema.
                spec.getInput()[i] = pSpec;
            }
        }

        // Set output
        if (spec.getOutput() == null) {
            spec.setOutput(methodDefaultSpec.getOutput());
        } else {
            // Only a blank type or schema on the annotated output is taken from the derived one.
            PSpec output = PSpec.fillWithDefault(spec.getOutput(), methodDefaultSpec.getOutput());
            spec.setOutput(output);
        }

        // Moderation, app id and the message specs keep the annotation's values; no default fills
        // them here.
        return spec;
    }

    /**
     * Initializes a ToolSpec object from a Tool object.
     * This method takes a Tool object as an argument and returns a ToolSpec object.
     *
     * @param tool The Tool object to create a ToolSpec object from.
     * @return A ToolSpec object representing the given Tool object.
     */
    private static ToolSpec from(Tool tool) {
        if (tool == null) {
            return null;
        }
        ToolSpec spec = new ToolSpec();
        spec.setName(tool.name());
        // Multiple description lines are joined with newlines, so {"Find", "a city"} becomes
        // "Find\na city".
        spec.setDescription(StringUtil.join("\n", Arrays.stream(tool.description()).toArray()));

        // Set input parameters
        P[] input = tool.input();
        // Every annotated parameter becomes a PSpec in the same order.
        if (input != null) {
            PSpec[] inputSpecs = new PSpec[input.length];
            for (int i = 0; i < input.length; i++) {
                inputSpecs[i] = PSpec.from(input[i]);
            }
            spec.setInput(inputSpecs);
        }

        // Set output parameter
        spec.setOutput(PSpec.from(tool.output()));

        // Set moderate flag
        spec.setModerate(tool.moderate());

        // Set system message specification
        spec.setSystem(MessageSpec.from(tool.system()));
        // Set user message specification
        spec.setUser(MessageSpec.from(tool.user()));
        // Set application ID
        spec.setAppId(tool.appId());

        return spec;
    }

    /**
     * Default constructor for ToolSpec.
     * Initializes a new ToolSpec object.
     */
    ToolSpec() {
    }

    /**
     * Gets the name of the tool.
     *
     * @return The name of the tool.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the tool.
     *
     * @param name The new name for the tool.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the description of the tool.
     *
     * @return The description of the tool.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of the tool.
     *
     * @param description The new description for the tool.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets an array of input parameter specifications.
     *
     * @return An array of input parameter specifications.
     */
    public PSpec[] getInput() {
        return input;
    }

    /**
     * Sets an array of input parameter specifications.
     *
     * @param input An array of input parameter specifications.
     */
    public void setInput(PSpec[] input) {
        this.input = input;
    }

    /**
     * Gets the output parameter specification.
     *
     * @return The output parameter specification.
     */
    public PSpec getOutput() {
        return output;
    }

    /**
     * Sets the output parameter specification.
     *
     * @param output The new output parameter specification.
     */
    public void setOutput(PSpec output) {
        this.output = output;
    }

    /**
     * Gets the moderate flag of the tool.
     *
     * @return The moderate flag of the tool.
     */
    public boolean isModerate() {
        return moderate;
    }

    /**
     * Sets the moderate flag of the tool.
     *
     * @param moderate The new moderate flag of the tool.
     */
    public void setModerate(boolean moderate) {
        this.moderate = moderate;
    }

    /**
     * Gets the system message specification.
     *
     * @return The system message specification.
     */
    public MessageSpec getSystem() {
        return system;
    }

    /**
     * Sets the system message specification.
     *
     * @param system The new system message specification.
     */
    public void setSystem(MessageSpec system) {
        this.system = system;
    }

    /**
     * Gets the user message specification.
     *
     * @return The user message specification.
     */
    public MessageSpec getUser() {
        return user;
    }

    /**
     * Sets the user message specification.
     *
     * @param user The new user message specification.
     */
    public void setUser(MessageSpec user) {
        this.user = user;
    }

    /**
     * Gets the application ID associated with the tool.
     *
     * @return The application ID associated with the tool.
     */
    public String getAppId() {
        // The "sys" field default only holds for specs not built from an annotation, since from
        // overwrites it with the annotation's app id.
        return appId;
    }

    /**
     * Sets the application ID associated with the tool.
     *
     * @param appId The new application ID associated with the tool.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Compares this ToolSpec object to another object for equality.
     *
     * @param o The object to compare to.
     * @return True if this object is equal to the other object, false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ToolSpec toolSpec = (ToolSpec) o;
        // Only the name counts, so two specs with the same name but different parameters are equal
        // and are treated as one entry in hash-based sets and map keys.
        return Objects.equals(name, toolSpec.name);
    }

    /**
     * Returns the hash code of this ToolSpec object.
     *
     * @return The hash code of this ToolSpec object.
     */
    @Override
    public int hashCode() {
        // Consistent with equals: hashes the name alone, a null name giving 0.
        return Objects.hashCode(name);
    }

    /**
     * Returns a string representation of this ToolSpec object.
     *
     * @return The name of the tool.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Generates a JSON schema for the tool specification.
     *
     * @return The JSON schema for the tool specification.
     */
    public String genFunctionSchema() {
        // Builds a fresh ToolSpecBuilder on every call, so changes to the spec show up in the next
        // schema.
        return toBuilder().genFunctionSchema();
    }

    /**
     * Generates a JSON schema for the tool specification as a Map.
     *
     * @return The JSON schema for the tool specification as a Map.
     */
    public Map<String, Object> genFunctionSchemaMap() {
        // Same path as genFunctionSchema, returning the map form instead of a string.
        return toBuilder().genFunctionSchemaMap();
    }

    /**
     * Converts this ToolSpec object to a ToolSpecBuilder object.
     * This method is used to generate a JSON schema for the tool specification.
     * The ToolSpecBuilder object is used to build a JSON schema for the tool specification.
     *
     * @return A ToolSpecBuilder object representing this ToolSpec object.
     */
    private ToolSpecBuilder toBuilder() {
        // Parameters are added in input order with their name, type, description and required
        // flag.
        ToolSpecBuilder builder = new ToolSpecBuilder(getName(), getDescription());
        for (PSpec spec : getInput()) {
            builder.addParameter(spec.getName(), spec.getType(), spec.getDescription(), spec.isRequired());

            // Expand nested object schema
            if (!StringUtil.isNullOrBlank(spec.getTypeSchema())) {
                // A parameter's own type schema is parsed from JSON and merged into that
                // parameter's entry, so nested object, array or enum details replace or extend
                // what addParameter wrote under the same keys. Example: a typeSchema of
                // {"type":"array","items":{"type":"string"}} adds the items entry to that
                // parameter.
                builder.getParameter(spec.getName()).putAll(JsonUtil.parseObject(spec.getTypeSchema()));
            }
        }
        return builder;
    }
}
