package kd.ai.mindstack.script.bindings;

/**
 * Interface for objects that can be unwrapped to their underlying Java object.
 * <p>
 * This interface allows wrapper objects (like {@link ScriptAIMessage},
 * {@link ScriptUserMessage}, etc.) to expose their underlying Java representation
 * for further processing.
 * <p>
 * When API methods receive wrapper objects as arguments, they can use the
 * {@link ArgumentUnwrapper} utility to unwrap them before processing.
 *
 * @param <T> the type of the underlying Java object
 */
public interface Unwrappable<T> {

    /**
     * Returns the underlying Java object wrapped by this object.
     *
     * @return the wrapped Java object
     */
    T unwrap();
}
