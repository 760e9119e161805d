/*
 * Builds the model registry once, when the class is loaded, from a classpath properties file. Keys
 * of the form name.attribute are grouped into one attribute map per name, and values that look
 * like numbers or booleans are converted. Each map becomes a registry entry whose creator
 * reflectively constructs the class named by its type attribute. createModel looks a name up and
 * runs that creator, so each call builds a new instance.
 */
package kd.ai.mindstack.provider.model;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.ai.mindstack.exception.MindStackException;
import kd.ai.mindstack.model.Model;
import kd.ai.mindstack.model.ModelKeys;

/**
 * 模型工厂类，用于管理和创建模型实例。
 */
public final class ModelFactory {
    /**
     * Keyed by registry name; a later registration with the same name replaces the earlier one.
     */
    private static final Map<String, ModelRegistry> registryMap = new HashMap<>();

    static {
        try {
            List<Map<String, Object>> modelAttributes = loadModelAttributes();
            // Register models
            for (Map<String, Object> attributes : modelAttributes) {
                String cls = (String) attributes.get("type");
                register(new ModelRegistry(attributes, attr -> {
                    try {
                        // Reflection runs at creation time, not load time, so a bad type fails
                        // only when that model is requested. The class needs a public constructor
                        // taking a Map.
                        return (Model) Class.forName(cls).getConstructor(Map.class).newInstance(attributes);
                    } catch (Exception e) {
                        throw new MindStackException("Create model failed from :" + attributes, e);
                    }
                }));
            }
        } catch (IOException e) {
            // Surfaces from the static initializer, so a missing or unreadable file makes the
            // whole class unusable.
            throw new RuntimeException(e);
        }
    }

    private static List<Map<String, Object>> loadModelAttributes() throws IOException {
        Properties properties = new Properties();
        // The leading slash makes the path absolute on the classpath.
        try (InputStream inputStream = ModelKeys.class.getResourceAsStream("/model.properties")) {
            if (inputStream == null) {
                throw new IOException("Cannot find model.properties in classpath");
            }
            properties.load(inputStream);
        }

        Map<String, Map<String, Object>> itemsByName = new HashMap<>();
        for (Map.Entry<Object, Object> item : properties.entrySet()) {
            String key = (String) item.getKey();
            int dotIndex = key.indexOf('.');
            // Skips keys with no dot or a trailing dot, since they give no attribute name.
            if (dotIndex == -1 || dotIndex == key.length() - 1) {
                continue;
            }

            // Splits at the first dot only: chat.base.url gives name chat and attribute base.url.
            String name = key.substring(0, dotIndex);
            String attribute = key.substring(dotIndex + 1);
            Map<String, Object> itemMap = itemsByName.computeIfAbsent(name, k -> {
                Map<String, Object> attributeMap = new HashMap<>();
                // Every map starts with its name; an explicit chat.name property is put afterwards
                // and overrides it.
                attributeMap.put("name", name);
                return attributeMap;
            });
            Object value = item.getValue();
            // 尝试转为成对应类型值
            String valueString = String.valueOf(value);
            // Whole-string matches: 4096 becomes Integer, 0.70 BigDecimal and TRUE Boolean, while
            // 1e3 or -1 stay strings. Digits beyond int range throw NumberFormatException.
            if (valueString.matches("\\d+")) {
                value = Integer.parseInt(valueString);
            } else if (valueString.matches("\\d+\\.\\d+")) {
                value = new BigDecimal(valueString);
            } else if (valueString.equalsIgnoreCase("true") || valueString.equalsIgnoreCase("false")) {
                value = Boolean.valueOf(valueString);
            }
            itemMap.put(attribute, value);
        }
        return new ArrayList<>(itemsByName.values());
    }

    public static void register(ModelRegistry registry) {
        registryMap.put(registry.getName(), registry);
    }

    public static Model createModel(String name) {
        ModelRegistry registry = registryMap.get(name);
        if (registry == null) {
            throw new IllegalArgumentException("Model not found: " + name);
        }
        return registry.createModel();
    }
}
