/*
 * Collects a tool's parameters as JSON-schema-like maps and turns them into either a ToolSpec or a
 * function-schema map. Each add method stores one map per parameter name and records the required
 * names. The typed helpers all go through addParameter, then add extra keys such as items, enum or
 * a generated object schema to the map it just stored. build walks those maps to make one PSpec
 * each. genFunctionSchemaMap hands out the same live maps, so parameters added after that call
 * still show up in the returned map.
 */
package kd.ai.mindstack.agent.spec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.mindstack.utils.JsonUtil;

public final class ToolSpecBuilder {

    private final String name;
    private final String description;
    /**
     * Keyed by parameter name. LinkedHashMap keeps the order in which parameters were added, which
     * sets the order of the PSpec array in build and of properties in the schema.
     */
    private final Map<String, Map<String, Object>> properties = new LinkedHashMap<>();
    private final List<String> requiredList = new ArrayList<>();

    public ToolSpecBuilder(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public ToolSpecBuilder addStringParam(String name, String description, boolean required) {
        return addParameter(name, "string", description, required);
    }

    public ToolSpecBuilder addBooleanParam(String name, String description, boolean required) {
        return addParameter(name, "boolean", description, required);
    }

    public ToolSpecBuilder addIntegerParam(String name, String description, boolean required) {
        return addParameter(name, "integer", description, required);
    }

    public ToolSpecBuilder addNumberParam(String name, String description, boolean required) {
        return addParameter(name, "number", description, required);
    }

    public ToolSpecBuilder addArrayParameter(String name, String arrayValueType, String description, boolean required) {
        addParameter(name, "array", description, required);

        // Fetches the map that addParameter just stored under this name, so items lands in the
        // same entry; e.g. addArrayParameter("ids", "integer", ...) gives {type: array,
        // description: ..., items: {type: integer}}.
        Map<String, Object> param = this.properties.get(name);

        Map<String, String> items = new HashMap<>();
        items.put("type", arrayValueType);
        param.put("items", items);

        return this;
    }

    public ToolSpecBuilder addEnumParameter(String name, Class<? extends Enum> enumCls, String description, boolean required) {
        return addEnumParameter(name, SchemaGenerator.getEnumNames(enumCls), description, required);
    }

    public ToolSpecBuilder addEnumParameter(String name, List<String> enumItems, String description, boolean required) {
        addParameter(name, "string", description, required);

        Map<String, Object> param = this.properties.get(name);
        param.put("enum", enumItems);

        return this;
    }

    public ToolSpecBuilder addObjectParameter(String name, Class<?> objectType, String description, boolean required) {
        addParameter(name, "object", description, required);

        Map<String, Object> schema = SchemaGenerator.genFunctionSchemaMap(objectType);
        // Every key of the generated schema is merged into the entry, replacing any same-named key
        // that addParameter set.
        properties.get(name).putAll(schema);

        return this;
    }

    public ToolSpecBuilder addParameter(String name, String type, String description, boolean required) {
        Map<String, Object> param = new LinkedHashMap<>();

        param.put("type", type);
        param.put("description", description);
        // Adding a name again replaces its whole map, dropping any items, enum or schema keys
        // added to it earlier.
        properties.put(name, param);

        requiredList.remove(name);
        if (required) {
            this.requiredList.add(name);
        }

        return this;
    }

    public ToolSpec build() {
        // A set gives a constant-time required lookup per parameter and ignores names listed more
        // than once.
        Set<String> requiredSet = new HashSet<>(requiredList);

        ToolSpec spec = new ToolSpec();
        PSpec[] input = new PSpec[this.properties.size()];
        int i = 0;

        spec.setName(this.name);
        spec.setDescription(this.description);

        for (Map.Entry<String, Map<String, Object>> item : this.properties.entrySet()) {
            Map<String, Object> paramObject = item.getValue();
            String name = item.getKey();
            String type = (String) paramObject.get("type");
            String description = (String) paramObject.get("description");
            String typeSchema = null;

            // 收集类型结构相关的键, 序列化为typeSchema
            Map<String, Object> typeSchemaMap = new HashMap<>();
            // Only keys named in SchemaGenerator.typeSchemaKeySet are kept. If none match,
            // typeSchema stays null and the PSpec carries no schema text.
            for (Map.Entry<String, Object> entry : paramObject.entrySet()) {
                if (SchemaGenerator.typeSchemaKeySet.contains(entry.getKey())) {
                    typeSchemaMap.put(entry.getKey(), entry.getValue());
                }
            }
            if (!typeSchemaMap.isEmpty()) {
                typeSchema = JsonUtil.toJSONString(typeSchemaMap);
            }

            PSpec p = new PSpec();
            p.setName(name);
            p.setDescription(description);
            p.setRequired(requiredSet.contains(name));
            p.setType(type);
            p.setTypeSchema(typeSchema);
            // PSpec.validate runs on each parameter after all its fields are set and before it is
            // placed in the input array.
            PSpec.validate(p);
            input[i++] = p;
        }

        spec.setInput(input);
        return spec;
    }

    public Map<String, Object> getParameter(String name) {
        // Returns the live map, or null for an unknown name. Keys put into it change what build
        // and genFunctionSchemaMap produce.
        return properties.get(name);
    }

    public Map<String, Object> genFunctionSchemaMap() {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("name", this.name);
        schema.put("description", this.description);

        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("type", "object");
        parameters.put("properties", this.properties);

        // The required key is left out entirely when no parameter is required, rather than written
        // as an empty list.
        if (!this.requiredList.isEmpty()) {
            parameters.put("required", this.requiredList);
        }

        schema.put("parameters", parameters);
        return schema;
    }

    public String genFunctionSchema() {
        return JsonUtil.toJSONStringPretty(genFunctionSchemaMap());
    }
}
