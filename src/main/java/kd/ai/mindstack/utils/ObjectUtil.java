/*
 * Null-defaulting helper: getOrDefault returns the value, or the default when the value is null.
 */
package kd.ai.mindstack.utils;

public final class ObjectUtil {

    private ObjectUtil() {
    }

    public static <T> T getOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }
}
