/*
 * Builds JSON Schema for Java types: a POJO becomes an object with its bean properties (all
 * required), an enum a string with the constant names, an array or collection an array with its
 * items, numbers integer or number, text and dates string, a map an object. genFunctionSchemaJson
 * returns the schema's type name with the schema as JSON text.
 */
package kd.ai.mindstack.agent.spec;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.mindstack.utils.ExceptionUtil;
import kd.ai.mindstack.utils.JsonUtil;
import kd.ai.mindstack.utils.Tuple;

public final class SchemaGenerator {

    /**
     * Private so the class, which only has static methods, cannot be instantiated.
     */
    private SchemaGenerator() {
    }

    /**
     * 描述类型结构的键（不含 type、description）
     */
    public static final Set<String> typeSchemaKeySet = Set.of("items", "enum", "properties", "required");

    /**
     * Uses name(), not toString(), so each constant appears as it is declared and in declaration
     * order; for an enum with RED and GREEN the result is ["RED", "GREEN"].
     */
    public static List<String> getEnumNames(Class<? extends Enum> enumClass) {
        return Arrays.stream(enumClass.getEnumConstants()).map(e -> e.name()).collect(Collectors.toList());
    }

    /**
     * Starts with an empty in-progress set, so cycle tracking begins fresh on each call.
     */
    public static Map<String, Object> genFunctionSchemaMap(Class<?> type) {
        return schemaOf(type, new HashSet<>());
    }

    /// 返回 (类型名, 类型的 JSON Schema)
    public static Tuple<String, String> genFunctionSchemaJson(Class<?> type) {
        Map<String, Object> schema = genFunctionSchemaMap(type);
        // The cast holds because every branch of schemaOf puts a String under "type"; for
        // String[].class the tuple is ("array", {"type":"array","items":{"type":"string"}}).
        return new Tuple<>((String) schema.get("type"), JsonUtil.toJSONString(schema));
    }

    private static Map<String, Object> schemaOf(Type type, Set<Class<?>> inProgress) {
        Map<String, Object> schema = new LinkedHashMap<>();
        if (type instanceof WildcardType) {
            // A wildcard is described by its first upper bound, so "? extends Number" becomes
            // number and "? super X", whose upper bound is Object, becomes a bare object.
            return schemaOf(((WildcardType) type).getUpperBounds()[0], inProgress);
        }
        if (type instanceof GenericArrayType) {
            schema.put("type", "array");
            schema.put("items", schemaOf(((GenericArrayType) type).getGenericComponentType(), inProgress));
            return schema;
        }
        Class<?> cls = rawClass(type);
        if (cls.isArray() || Collection.class.isAssignableFrom(cls)) {
            schema.put("type", "array");
            // A raw collection has no type argument, so its items fall back to Object and are
            // described as a bare object.
            Type item = cls.isArray() ? cls.getComponentType()
                    : type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            schema.put("items", schemaOf(item, inProgress));
        } else if (cls.isEnum()) {
            schema.put("type", "string");
            schema.put("enum", getEnumNames((Class<? extends Enum>) cls));
        } else if (cls == String.class || cls == char.class || cls == Character.class || CharSequence.class.isAssignableFrom(cls)
                || Date.class.isAssignableFrom(cls) || Temporal.class.isAssignableFrom(cls)) {
            schema.put("type", "string");
        } else if (cls == boolean.class || cls == Boolean.class) {
            schema.put("type", "boolean");
        } else if (cls == int.class || cls == long.class || cls == short.class || cls == byte.class || cls == Integer.class
                || cls == Long.class || cls == Short.class || cls == Byte.class || cls == BigInteger.class) {
            schema.put("type", "integer");
        } else if (cls.isPrimitive() || Number.class.isAssignableFrom(cls) || cls == BigDecimal.class) {
            // Whatever reaches this fallback becomes number, such as float, double and any other
            // Number subclass.
            schema.put("type", "number");
        } else {
            schema.put("type", "object");
            // Maps, Object and a class already being described (a cycle) stay a bare object.
            if (!Map.class.isAssignableFrom(cls) && cls != Object.class && inProgress.add(cls)) {
                Map<String, Object> properties = new LinkedHashMap<>();
                for (PropertyDescriptor pd : beanProperties(cls)) {
                    // Taking the getter's generic return type lets a List<Item> property describe
                    // Item as its items.
                    properties.put(pd.getName(), schemaOf(pd.getReadMethod().getGenericReturnType(), inProgress));
                }
                inProgress.remove(cls);
                schema.put("properties", properties);
                // Every property is listed as required, in the same order as properties.
                schema.put("required", new ArrayList<>(properties.keySet()));
            }
        }
        return schema;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        // Any other Type, such as a type variable, is treated as Object and so becomes a bare
        // object.
        return type instanceof Class ? (Class<?>) type : Object.class;
    }

    private static List<PropertyDescriptor> beanProperties(Class<?> cls) {
        try {
            // Stopping at Object leaves out getClass, and the filter drops any property without
            // both a getter and a setter.
            return Arrays.stream(Introspector.getBeanInfo(cls, Object.class).getPropertyDescriptors())
                    .filter(pd -> pd.getReadMethod() != null && pd.getWriteMethod() != null)
                    .collect(Collectors.toList());
        } catch (IntrospectionException e) {
            throw ExceptionUtil.wrapAsRuntimeException(e);
        }
    }
}
