/*
 * Builds PSpec instances fluently, tracking both a plain type and a schema map. Factory methods
 * pick a starting type, the builder methods adjust type, description, required flag and schema
 * entries, and build copies everything into a new PSpec, turning the map into the spec's type
 * schema string when the map holds more than one entry and no explicit schema was given.
 */
package kd.ai.mindstack.agent.spec;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.mindstack.utils.JsonUtil;

/**
 * Builder for constructing PSpec instances with fluent API.
 * Supports object definitions and complex types including arrays and enums.
 *
 * <p>Example usage:
 * <pre>
 * PSpec param = PSpecBuilder.string("email")
 *     .description("Email address")
 *     .required(true)
 *     .build();
 *
 * PSpec objParam = PSpecBuilder.object("user")
 *     .description("User information")
 *     .objectType(UserInfo.class)
 *     .build();
 * </pre>
 */
public final class PSpecBuilder {
    
    private final String name;
    /**
     * Defaults to "string"; both constructors record it in typeSchemaMap.
     */
    private String type = "string";
    private String description;
    /**
     * An explicit schema string; when non-null, build uses it and ignores typeSchemaMap.
     */
    private String typeSchema;
    private boolean required = true;
    /**
     * Insertion-ordered, so keys appear in the generated JSON in the order they were first put; a
     * later put with the same key replaces the value but keeps its first position.
     */
    private final Map<String, Object> typeSchemaMap = new LinkedHashMap<>();

    /**
     * Create a new PSpecBuilder with the given name.
     *
     * @param name the parameter name
     */
    public PSpecBuilder(String name) {
        // Starts with the default type in the schema map, and build only generates a schema once
        // the map has two or more entries. Example: new PSpecBuilder("x").addSchemaProperty(
        // "format", "date") has two entries, so a schema is produced.
        this.name = name;
        typeSchemaMap.put("type", type);
    }

    /**
     * Create a new PSpecBuilder with the given name and type.
     *
     * @param name the parameter name
     * @param type the parameter type (string, integer, number, boolean, array, object)
     */
    public PSpecBuilder(String name, String type) {
        this.name = name;
        this.type = type;
        typeSchemaMap.put("type", type);
    }

    // ============ Static factory methods ============

    /**
     * Create a string parameter builder.
     *
     * @param name the parameter name
     * @return a new PSpecBuilder configured for a string parameter
     */
    public static PSpecBuilder string(String name) {
        return new PSpecBuilder(name, "string");
    }

    /**
     * Create an integer parameter builder.
     *
     * @param name the parameter name
     * @return a new PSpecBuilder configured for an integer parameter
     */
    public static PSpecBuilder integer(String name) {
        return new PSpecBuilder(name, "integer");
    }

    /**
     * Create a number parameter builder.
     *
     * @param name the parameter name
     * @return a new PSpecBuilder configured for a number parameter
     */
    public static PSpecBuilder number(String name) {
        return new PSpecBuilder(name, "number");
    }

    /**
     * Create a boolean parameter builder.
     *
     * @param name the parameter name
     * @return a new PSpecBuilder configured for a boolean parameter
     */
    public static PSpecBuilder bool(String name) {
        return new PSpecBuilder(name, "boolean");
    }

    /**
     * Create an array parameter builder.
     *
     * @param name the parameter name
     * @param itemType the type of array items (e.g., "string", "integer")
     * @return a new PSpecBuilder configured for an array parameter
     */
    public static PSpecBuilder array(String name, String itemType) {
        // Goes through arrayItemType, which sets the type to "array" again and adds the "items"
        // entry, so the map ends as {type: array, items: {type: itemType}}.
        return new PSpecBuilder(name, "array").arrayItemType(itemType);
    }

    /**
     * Create an object parameter builder.
     *
     * @param name the parameter name
     * @return a new PSpecBuilder configured for an object parameter
     */
    public static PSpecBuilder object(String name) {
        return new PSpecBuilder(name, "object");
    }

    // ============ Builder methods ============

    /**
     * Set the parameter type.
     *
     * @param type the parameter type
     * @return this builder for chaining
     */
    public PSpecBuilder type(String type) {
        this.type = type;
        // Keeps the plain type and the map's "type" entry in step.
        typeSchemaMap.put("type", type);
        return this;
    }

    /**
     * Set the parameter description.
     *
     * @param description the parameter description
     * @return this builder for chaining
     */
    public PSpecBuilder description(String description) {
        this.description = description;
        return this;
    }

    /**
     * Set whether the parameter is required.
     *
     * @param required true if required, false if optional
     * @return this builder for chaining
     */
    public PSpecBuilder required(boolean required) {
        this.required = required;
        return this;
    }

    /**
     * Mark the parameter as optional.
     *
     * @return this builder for chaining
     */
    public PSpecBuilder optional() {
        this.required = false;
        return this;
    }

    /**
     * Set a custom type schema string (overrides automatic schema generation).
     *
     * @param typeSchema the JSON schema string
     * @return this builder for chaining
     */
    public PSpecBuilder typeSchema(String typeSchema) {
        this.typeSchema = typeSchema;
        return this;
    }

    /**
     * Set the array item type for array parameters.
     *
     * @param itemType the type of array items
     * @return this builder for chaining
     */
    public PSpecBuilder arrayItemType(String itemType) {
        // Other entries stay in the map when the type changes: calling enumValues after this makes
        // the type "string" but leaves the "items" entry in the schema.
        this.type("array");
        Map<String, String> items = new HashMap<>();
        items.put("type", itemType);
        typeSchemaMap.put("items", items);
        return this;
    }

    /**
     * Set enum values for string parameters.
     *
     * @param enumValues the list of enum values
     * @return this builder for chaining
     */
    public PSpecBuilder enumValues(List<String> enumValues) {
        this.type("string");
        // The list is stored as given, not copied.
        typeSchemaMap.put("enum", enumValues);
        return this;
    }

    /**
     * Set enum values from an enum class.
     *
     * @param enumClass the enum class
     * @return this builder for chaining
     */
    public PSpecBuilder enumValues(Class<? extends Enum> enumClass) {
        return enumValues(SchemaGenerator.getEnumNames(enumClass));
    }

    /**
     * Set a custom object type schema.
     * This allows defining nested object structures.
     *
     * @param objectType the class representing the object structure
     * @return this builder for chaining
     */
    public PSpecBuilder objectType(Class<?> objectType) {
        this.type("object");
        Map<String, Object> schema = SchemaGenerator.genFunctionSchemaMap(objectType);
        // The generated schema's entries are merged over the existing map, so any key it shares
        // with entries already present, including "type", takes its value.
        typeSchemaMap.putAll(schema);
        return this;
    }

    /**
     * Add a custom schema property.
     *
     * @param key the property key
     * @param value the property value
     * @return this builder for chaining
     */
    public PSpecBuilder addSchemaProperty(String key, Object value) {
        this.typeSchemaMap.put(key, value);
        return this;
    }

    /**
     * Build the PSpec instance.
     *
     * @return the constructed PSpec
     */
    public PSpec build() {
        PSpec spec = new PSpec();
        spec.setName(name);
        spec.setType(type);
        spec.setDescription(description);
        spec.setRequired(required);

        // Generate typeSchema if not explicitly set
        if (typeSchema == null && typeSchemaMap.size() > 1) {
            // Size above one means something besides a single entry was added. Example:
            // string("email") leaves only {type: string}, so typeSchema stays null; array("tags",
            // "string") has two entries and gets a JSON schema string.
            spec.setTypeSchema(JsonUtil.toJSONString(typeSchemaMap));
        } else {
            // Reached also with a null explicit schema and a map of one or no entries, leaving the
            // spec's typeSchema null.
            spec.setTypeSchema(typeSchema);
        }

        // Validate the spec
        PSpec.validate(spec);

        return spec;
    }
}
