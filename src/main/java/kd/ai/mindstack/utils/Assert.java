/*
 * Argument checks that throw IllegalArgumentException with the given message. Not to be confused
 * with the task graph's kd.ai.mindstack.taskgraph.Assert node.
 */
package kd.ai.mindstack.utils;

public final class Assert {

    private Assert() {
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static <T> T ensureNotNull(T object, String message) {
        notNull(object, message);
        return object;
    }

    /// 数组本身与其元素都不能为 null（空数组可以）
    public static void noNullElements(Object[] array, String message) {
        notNull(array, message);
        for (Object element : array) {
            notNull(element, message);
        }
    }

    public static void notBlank(String text, String message) {
        isTrue(text != null && !text.isBlank(), message);
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
