/*
 * Describes a prompt message either as literal text lines joined by a delimiter or as a named
 * resource, and turns that description into a Prompt for an agent. Specs come from @Message
 * annotations via from, which validates them; toPrompt then yields nothing for a blank spec, a
 * resource-based prompt from the agent's PromptProvider when a resource is set, or the joined text
 * otherwise.
 */
package kd.ai.mindstack.agent.spec;

import java.util.Arrays;
import java.util.Objects;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.agent.spec.annotation.Message;
import kd.ai.mindstack.provider.prompt.PromptProvider;
import kd.ai.mindstack.utils.Assert;
import kd.ai.mindstack.utils.StringUtil;

/**
 * Represents the specification of a message.
 */
public final class MessageSpec {
    /**
     * Creates a MessageSpec object from a Message instance.
     *
     * @param message The Message instance to create the MessageSpec from.
     * @return A MessageSpec object representing the provided Message instance.
     */
    public static MessageSpec from(final Message message) {
        // Every field, including the delimiter, is taken from the annotation, so the "\n" field
        // default only applies to specs made with the public constructor.
        MessageSpec spec = new MessageSpec();
        spec.setValue(message.value());
        spec.setDelimiter(message.delimiter());
        spec.setResource(message.resource());

        // Validate the created MessageSpec object
        validate(spec);
        return spec;
    }

    /**
     * Validates the provided MessageSpec object.
     *
     * @param spec The MessageSpec object to validate.
     */
    public static void validate(MessageSpec spec) {
        // Ensure that either a value or a resource is provided in the MessageSpec object
        if (StringUtil.isEmpty(spec.getResource())) {
            // The value check runs only when the resource is empty; a non-empty resource satisfies
            // validation on its own, whatever value holds.
            Assert.noNullElements(spec.getValue(), "Prompt value and resource cannot be both null or empty");
        }
    }

    /** An array of string values representing the message content. */
    private String[] value;
    /** A string used as a delimiter to separate message parts. */
    private String delimiter = "\n";
    /** A string representing the resource associated with the message. */
    private String resource;

    /**
     * Checks if the message specification is blank.
     *
     * @return {@code true} if the message specification is blank, {@code false} otherwise.
     */
    public boolean isBlank() {
        // With no values, only the resource decides
        if (value == null || value.length == 0) {
            // With no text lines the spec is blank exactly when the resource is null or empty.
            return StringUtil.isEmpty(resource);
        }

        // Iterate through the array to check if all elements are empty
        for (String item : value) {
            // One line holding anything besides whitespace makes the spec non-blank even with no
            // resource; {"  ", null} counts as no text.
            if (item != null && !item.trim().isEmpty()) {
                return false;
            }
        }

        // To ensure that value can be filled with space characters,
        // resources should only consider empty strings rather than blank strings.
        return StringUtil.isEmpty(resource);
    }


    /**
     * Default constructor for MessageSpec.
     */
    public MessageSpec() {
    }

    /**
     * Retrieves the value of the message specification.
     *
     * @return The value of the message specification, which is an array of strings.
     */
    public String[] getValue() {
        // Returns the stored array itself, so changes made through it alter this spec and its
        // equality.
        return value;
    }

    /**
     * Sets the value of the message specification.
     *
     * @param value The value to be set for the message specification.
     */
    public void setValue(String[] value) {
        this.value = value;
    }

    /**
     * Retrieves the delimiter used for separating elements in the message specification.
     *
     * @return The delimiter used for separating elements in the message specification.
     */
    public String getDelimiter() {
        return delimiter;
    }

    /**
     * Sets the delimiter to be used for separating elements in the message specification.
     *
     * @param delimiter The delimiter to be set.
     */
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Retrieves the resource associated with the message specification.
     *
     * @return The resource associated with the message specification.
     */
    public String getResource() {
        return resource;
    }

    /**
     * Sets the resource associated with the message specification.
     *
     * @param resource The resource to be associated with the message specification.
     */
    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * Compares this MessageSpec object to the specified object.
     *
     * @param o The object to compare this MessageSpec object against.
     * @return {@code true} if the given object is equal to this MessageSpec object, {@code false} otherwise.
     */
    @Override
    public boolean equals(Object o) {
        // Check if this object is the same as the specified object
        if (this == o) {
            return true;
        }

        // Check if the specified object is null or if the classes of both objects are different
        if (o == null || getClass() != o.getClass()) {
            // Equality compares the value arrays element by element together with delimiter and
            // resource, matching hashCode, which hashes the array contents.
            return false;
        }

        // Cast the specified object to a MessageSpec object for comparison
        MessageSpec that = (MessageSpec) o;

        // Use Objects.deepEquals to compare the value arrays of both objects
        // Use Objects.equals to compare other fields of both objects
        return Objects.deepEquals(value, that.value) &&
                Objects.equals(delimiter, that.delimiter) &&
                Objects.equals(resource, that.resource);
    }

    /**
     * Returns the hash code value for this MessageSpec object.
     * The hash code is computed based on the values of the message specification fields.
     *
     * @return The hash code value for this MessageSpec object.
     */
    @Override
    public int hashCode() {
        // Compute the hash code using the array hash code of the 'value' field,
        // and the hash codes of other fields ('delimiter' and 'resource').
        return Objects.hash(Arrays.hashCode(value), delimiter, resource);
    }

    /**
     * Returns a string representation of this MessageSpec object.
     * The string representation consists of the elements of the value array.
     *
     * @return A string representation of this MessageSpec object.
     */
    @Override
    public String toString() {
        // Return the string representation of the value array, or an empty string if the value array is null
        return value == null ? "" : Arrays.asList(value).toString();
    }

    /**
     * Returns null for a blank spec, so callers must handle a missing prompt. A set resource takes
     * precedence over value lines: when both are present the text lines are ignored.
     */
    public Prompt toPrompt(AgentContext agentContext) {
        Prompt prompt;
        if (isBlank()) {
            return null;
        } else if (!StringUtil.isEmpty(resource)) {
            PromptProvider promptProvider = agentContext.getPromptProvider();
            // The resource path needs a PromptProvider in the agent context and asserts one is
            // present before looking the resource up.
            Assert.notNull(promptProvider, "PromptProvider cannot be null");
            prompt = promptProvider.get(resource);
        } else {
            // 使用StringBuilder来更高效地处理字符串拼接
            StringBuilder sb = new StringBuilder(128);
            for (String item : value) {
                // The delimiter goes only between items and never before the first; an empty first
                // item leaves the builder empty, so {"", "a"} yields "a" with no leading
                // delimiter, while {"Hi", "there"} with "\n" yields "Hi\nthere".
                if (sb.length() > 0) {
                    sb.append(delimiter);
                }
                sb.append(item);
            }
            // The joined text becomes the template of a new Prompt directly, without going through
            // the PromptProvider.
            prompt = new Prompt(sb.toString());
        }
        return prompt;
    }
}
