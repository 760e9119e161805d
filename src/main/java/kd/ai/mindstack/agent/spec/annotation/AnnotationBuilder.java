/*
 * Builds annotation instances at runtime from a map of attribute values, using a dynamic proxy
 * that implements the requested annotation interface. create first checks that every attribute
 * without a default is supplied, then hands the map to the handler. The handler copies the map and
 * fills in defaults once, so each accessor call is a plain lookup. It also answers annotationType,
 * hashCode, equals and toString itself, with the hash computed once because the values never
 * change afterwards.
 */
package kd.ai.mindstack.agent.spec.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 注解构建器
 * 动态创建注解实例.
 */
public final class AnnotationBuilder {
    private AnnotationBuilder() {
    }

    /**
     * 创建注解实例
     *
     * @param annotationType 注解类型
     * @param values         注解属性值
     * @return 注解实例
     */
    public static <A extends Annotation> A create(Class<A> annotationType, Map<String, Object> values) {
        validate(annotationType, values);

        InvocationHandler handler = new AnnotationInvocationHandler<>(annotationType, values);

        // The proxy is defined in the annotation type's own class loader and implements only that
        // interface, so the cast below always succeeds.
        Object proxy = Proxy.newProxyInstance(
                annotationType.getClassLoader(),
                new Class[]{annotationType},
                handler
        );

        return annotationType.cast(proxy);
    }

    /**
     * 注解验证
     */
    private static void validate(Class<? extends Annotation> annotationType, Map<String, Object> values) {
        if (!annotationType.isAnnotation()) {
            throw new IllegalArgumentException(annotationType + " is not an annotation type");
        }

        for (Method method : annotationType.getDeclaredMethods()) {
            // containsKey is used, so a key mapped to null counts as supplied. Keys that match no
            // attribute are not rejected and are never read.
            if (!values.containsKey(method.getName()) && method.getDefaultValue() == null) {
                throw new IllegalArgumentException("Missing required annotation attribute: " + method.getName());
            }
        }
    }

    /**
     * 注解代理实现
     */
    private static class AnnotationInvocationHandler<A extends Annotation> implements InvocationHandler {
        private final Class<A> annotationType;
        private final Map<String, Object> values;
        private final int hashCode;

        public AnnotationInvocationHandler(Class<A> annotationType, Map<String, Object> values) {
            this.annotationType = annotationType;
            // A private copy, so later changes to the caller's map do not change the annotation.
            this.values = new LinkedHashMap<>(10);

            // 填充默认值
            for (Method method : annotationType.getDeclaredMethods()) {
                String name = method.getName();
                // A supplied value wins over the default. For a required attribute getDefaultValue
                // is null, but validate has already ensured the key is present.
                Object value = values.getOrDefault(name, method.getDefaultValue());
                this.values.put(name, value);
            }

            // 预计算 hashCode
            this.hashCode = computeHashCode();
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();

            // Object 基本方法
            switch (name) {
                case "annotationType":
                    return annotationType;
                case "toString":
                    return toStringImpl();
                case "hashCode":
                    return hashCode;
                case "equals":
                    return equalsImpl(args[0]);
            }

            // 注解属性
            return values.get(name);
        }

        /**
         * 计算 hashCode
         */
        private int computeHashCode() {
            int result = 0;
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                String name = entry.getKey();
                Object value = entry.getValue();

                // 处理 null
                if (value == null) {
                    // A null value, possible only when the caller mapped a key to null, is hashed
                    // as an empty string instead of throwing.
                    value = "";
                }

                // 注解 hashCode 公式：(127 * name.hashCode()) ^ value.hashCode()
                result += (127 * name.hashCode())
                        ^ (value instanceof Object[] ? Arrays.hashCode((Object[]) value) : value.hashCode());
            }
            return result;
        }

        /**
         * equals 实现
         */
        private boolean equalsImpl(Object other) {
            if (!(other instanceof Annotation)) {
                return false;
            }

            // The other object must implement this same annotation interface; any other type is
            // unequal.
            if (!annotationType.isInstance(other)) {
                return false;
            }

            // 比较所有属性值
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Object v1 = entry.getValue();
                Object v2;
                try {
                    // Each attribute is read from the other instance by reflection. If any read
                    // fails, the two are treated as unequal rather than throwing.
                    v2 = other.getClass().getMethod(entry.getKey()).invoke(other);
                } catch (Exception e) {
                    return false;
                }
                if (!Objects.deepEquals(v1, v2)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * toString 实现
         */
        private String toStringImpl() {
            StringBuilder sb = new StringBuilder(64);
            // Produces @, the annotation's full name and name=value pairs in map order, e.g.
            // @pkg.P(name=x, required=true).
            sb.append('@').append(annotationType.getName()).append('(');

            Iterator<Map.Entry<String, Object>> iter = values.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object> entry = iter.next();
                sb.append(entry.getKey())
                        .append('=')
                        .append(entry.getValue());
                if (iter.hasNext()) {
                    sb.append(", ");
                }
            }

            sb.append(')');
            return sb.toString();
        }
    }
}
