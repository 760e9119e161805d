/*
 * Describes one tool or agent parameter: name, description, type, an optional type schema string
 * and whether it is required. Specs come from @P annotations via from or from PSpecBuilder, and
 * fillWithDefault lets an annotated spec borrow the type and schema that were derived from the
 * method parameter at the same position.
 */
package kd.ai.mindstack.agent.spec;

import java.util.Objects;

import javax.annotation.Nonnull;

import kd.ai.mindstack.agent.spec.annotation.P;
import kd.ai.mindstack.utils.Assert;
import kd.ai.mindstack.utils.StringUtil;

/**
 * Represents the specification of a parameter.
 */
public final class PSpec {

    /**
     * Fills the given PSpec with default values from the methodDefaultSpec.
     * If the PSpec is null, returns the methodDefaultSpec.
     *
     * @param spec The PSpec to be filled.
     * @param methodDefaultSpec The default PSpec.
     * @return The filled PSpec.
     */
    static PSpec fillWithDefault(PSpec spec, @Nonnull PSpec methodDefaultSpec) {
        // A null annotated spec is replaced by the derived default whole.
        if (spec == null) {
            return methodDefaultSpec;
        }

        // If spec's type is not specified, set it to methodDefaultSpec's type.
        if (StringUtil.isNullOrBlank(spec.getType())) {
            // Only type and typeSchema are borrowed; name, description and required always stay as
            // the annotation set them, and the passed spec itself is changed and returned.
            // Example: an annotation named "city" with a blank type, paired with a default of type
            // "string", yields "city" typed "string".
            spec.setType(methodDefaultSpec.getType());
        }
        // If spec's typeSchema is not specified, set it to methodDefaultSpec's typeSchema.
        if (StringUtil.isNullOrBlank(spec.getTypeSchema())) {
            spec.setTypeSchema(methodDefaultSpec.getTypeSchema());
        }

        return spec;
    }

    /**
     * Creates a PSpec instance from the provided P annotation.
     *
     * @param parameter The P annotation to create the PSpec from.
     * @return A new PSpec instance filled with the annotation's values.
     */
    public static PSpec from(P parameter) {
        // Every attribute comes from the annotation as is; blank type or schema values are left
        // for fillWithDefault to fill.
        PSpec spec = new PSpec();
        spec.setName(parameter.name());
        spec.setDescription(parameter.description());
        spec.setType(parameter.type());
        spec.setTypeSchema(parameter.typeSchema());
        spec.setRequired(parameter.required());
        return spec;
    }

    /**
     * Validates the given PSpec to ensure it has a non-blank name.
     *
     * @param spec The PSpec to validate.
     */
    public static void validate(PSpec spec) {
        // PSpecBuilder.build calls this, so a builder with a blank name fails at build time.
        Assert.notBlank(spec.getName(), "Parameter name must not be blank");
    }

    /**
     * Default constructor for PSpec.
     */
    PSpec() {
    }

    /**
     * Gets the name of the parameter.
     *
     * @return The parameter name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the parameter.
     *
     * @param name The new parameter name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the description of the parameter.
     *
     * @return The parameter description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of the parameter.
     *
     * @param description The new parameter description.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the type of the parameter.
     *
     * @return The parameter type.
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the type of the parameter.
     *
     * @param type The new parameter type.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Gets the typeSchema of the parameter.
     *
     * @return The parameter typeSchema.
     */
    public String getTypeSchema() {
        return typeSchema;
    }

    /**
     * Sets the typeSchema for the parameter.
     *
     * @param typeSchema The typeSchema for the parameter.
     */
    public void setTypeSchema(String typeSchema) {
        this.typeSchema = typeSchema;
    }

    /**
     * Checks if the parameter is required.
     *
     * @return {@code true} if the parameter is required, {@code false} otherwise.
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * Sets whether the parameter is required.
     *
     * @param required {@code true} to set the parameter as required, {@code false} to set it as optional.
     */
    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Compares this PSpec with the specified object for equality.
     *
     * @param o The object to be compared.
     * @return {@code true} if the specified object is equal to this PSpec, {@code false} otherwise.
     */
    @Override
    public boolean equals(Object o) {
        // Equality uses name, description, type and required; typeSchema takes no part, so specs
        // differing only in schema compare equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PSpec pSpec = (PSpec) o;
        return required == pSpec.required &&
                Objects.equals(name, pSpec.name) &&
                Objects.equals(description, pSpec.description) &&
                Objects.equals(type, pSpec.type);
    }

    /**
     * Returns a hash code value for this PSpec.
     *
     * @return The hash code value.
     */
    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, keeping the two consistent.
        return Objects.hash(name, description, type, required);
    }

    /**
     * Returns a string representation of this PSpec.
     *
     * @return The string representation of this PSpec.
     */
    @Override
    public String toString() {
        // The string form is just the name, which is null for a spec whose name was never set.
        return name;
    }

    /**
     * The name of the parameter.
     */
    private String name;

    /**
     * The description of the parameter.
     */
    private String description;

    /**
     * The type of the parameter.
     */
    private String type;

    /**
     * The typeSchema of the parameter.
     */
    private String typeSchema;

    /**
     * Indicates whether the parameter is required.
     * Default value is {@code true}.
     */
    private boolean required = true;
}
