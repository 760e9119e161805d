/*
 * Pairs one model's attributes with the function that builds it; createModel passes this
 * registry's read-only copy of the attributes to that function.
 */
package kd.ai.mindstack.provider.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.ai.mindstack.model.Model;

/**
 * 模型注册表，用于管理模型的创建逻辑和属性。
 */
public class ModelRegistry {

    private final Function<Map<String, Object>, Model> modelCreator;

    private final Map<String, Object> attributes;

    /**
     * 构造函数
     *
     * @param modelAttributeMap 模型属性映射
     * @param modelCreator      模型创建函数
     */
    public ModelRegistry(Map<String, Object> modelAttributeMap, Function<Map<String, Object>, Model> modelCreator) {
        this.modelCreator = modelCreator;
        // Copied and then wrapped, so later changes to the caller's map do not reach the registry
        // and callers of getAttributes cannot modify it.
        this.attributes = Collections.unmodifiableMap(new HashMap<>(modelAttributeMap));
    }

    /**
     * 获取模型名称
     *
     * @return 模型名称
     */
    public String getName() {
        // Cast to String, so a non-string name value, such as one parsed as a number, throws
        // ClassCastException.
        return (String) attributes.get("name");
    }

    public String getModel() {
        return (String) attributes.get("model");
    }

    /**
     * 获取模型属性
     *
     * @return 模型属性映射
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * 创建模型实例
     *
     * @return 模型实例
     */
    public Model createModel() {
        return modelCreator.apply(attributes);
    }

    @Override
    public String toString() {
        return getName();
    }
}
