/*
 * Turns script wrapper objects back into the Java objects they hold, for single values, whole
 * argument arrays, or with a required target type. Every path relies on the Unwrappable interface:
 * anything implementing it is replaced by unwrap(), and anything else is returned as given. unwrap
 * and unwrapNullable cast without checking, so a type mismatch surfaces as ClassCastException
 * where the caller assigns the result. unwrapTo checks with Class.isInstance and reports
 * mismatches as IllegalArgumentException.
 */
package kd.ai.mindstack.script.bindings;

/**
 * Utility class for unwrapping script wrapper objects.
 * <p>
 * When script code passes MindStack wrapper objects (like {@link ScriptAIMessage},
 * {@link ScriptUserMessage}, etc.) back to Java methods, they need to be unwrapped
 * to their underlying Java objects before being processed.
 * <p>
 * This utility provides methods to safely unwrap arguments while handling null values
 * and various conversion scenarios.
 */
public final class ArgumentUnwrapper {

    private ArgumentUnwrapper() {
        // Utility class - prevent instantiation
    }

    /**
     * Unwraps a single argument if it's a wrapper object.
     * <p>
     * If the argument implements {@link Unwrappable}, calls {@code unwrap()}
     * to get the underlying Java object. Otherwise, returns the argument as-is.
     *
     * @param arg the argument that may be a wrapper object
     * @param <T> the expected type after unwrapping
     * @return the unwrapped argument, or the original if not wrapped
     */
    @SuppressWarnings("unchecked")
    public static <T> T unwrap(Object arg) {
        // Null is not an instance of Unwrappable, so null also comes back as null here. Unwrapping
        // goes one level only, so a wrapper whose unwrap returns another wrapper yields that inner
        // wrapper.
        if (arg instanceof Unwrappable<?>) {
            return (T) ((Unwrappable<?>) arg).unwrap();
        }
        return (T) arg;
    }

    /**
     * Unwraps a single argument if it's a wrapper object, handling null values.
     * <p>
     * Similar to {@link #unwrap}, but checks for null explicitly before unwrapping.
     *
     * @param arg the argument that may be a wrapper object or null
     * @param <T> the expected type after unwrapping
     * @return the unwrapped argument, null if arg is null, or the original if not wrapped
     */
    @SuppressWarnings("unchecked")
    public static <T> T unwrapNullable(Object arg) {
        // The result is the same as unwrap for every input; the explicit check only makes the null
        // case visible.
        if (arg == null) {
            return null;
        }

        if (arg instanceof Unwrappable<?>) {
            return (T) ((Unwrappable<?>) arg).unwrap();
        }

        // Not a wrapper, return as-is (might be a primitive or regular Java object)
        return (T) arg;
    }

    /**
     * Unwraps all arguments in an array if they are wrapper objects.
     * <p>
     * Creates a new array with all wrapper objects replaced by their
     * unwrapped Java objects. Non-wrapper objects are passed through unchanged.
     * Null values are preserved.
     *
     * @param args the array of arguments to unwrap
     * @return a new array with unwrapped values, or null if args is null
     */
    public static Object[] unwrapArray(Object[] args) {
        if (args == null) {
            return null;
        }

        // A new array of the same length is built; the caller's array is never modified and
        // positions are kept, e.g. [ScriptDate, "x", null] becomes [Date, "x", null].
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = unwrapNullable(args[i]);
        }
        return result;
    }

    /**
     * Unwraps an argument to a specific type.
     * <p>
     * If the argument is a wrapper, calls unwrap() first, then checks
     * if the result is compatible with the target type. This provides
     * better type safety than the generic method.
     *
     * @param arg        the argument to unwrap
     * @param targetType the expected type of the unwrapped value
     * @param <T>        the target type
     * @return the unwrapped and type-checked object, or null if arg is null
     * @throws IllegalArgumentException if unwrapping fails or type is incompatible
     */
    @SuppressWarnings("unchecked")
    public static <T> T unwrapTo(Object arg, Class<T> targetType) {
        // Null passes without any type check, so a null result does not show that the type
        // matched.
        if (arg == null) {
            return null;
        }

        // This is checked before unwrapping, so asking for the wrapper type itself, e.g.
        // ScriptDate.class, returns the wrapper unchanged, and asking for Object.class never
        // unwraps.
        if (targetType.isInstance(arg)) {
            return (T) arg;
        }

        if (arg instanceof Unwrappable<?>) {
            Object unwrapped = ((Unwrappable<?>) arg).unwrap();

            // For example, a ScriptDate requested as Date.class returns its Date; requested as
            // String.class it reaches the exception below.
            if (targetType.isInstance(unwrapped)) {
                return (T) unwrapped;
            }

            throw new IllegalArgumentException(
                "Unwrapped type " + unwrapped.getClass().getName() +
                " is not compatible with " + targetType.getName());
        }

        // No conversion is tried for non-wrappers: a String requested as Date.class is rejected
        // rather than parsed.
        throw new IllegalArgumentException(
            "Cannot convert " + arg.getClass().getName() +
            " to " + targetType.getName());
    }
}
