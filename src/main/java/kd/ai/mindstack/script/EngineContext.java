/*
 * Keeps one CallableFactory per thread in a ThreadLocal, so script bindings created while a script
 * runs can find the factory without it being passed in. setCallableFactory must run on the
 * executing thread before bindings such as ScriptAgentBuilder or the one-argument ScriptAIMessage
 * constructor read it. clear removes it afterwards. A pooled thread that skips clear keeps the
 * previous factory visible to whatever task runs on it next.
 */
package kd.ai.mindstack.script;

import kd.ai.mindstack.script.callable.CallableFactory;

/**
 * Engine context for storing engine-specific state per thread.
 * <p>
 * This context is used to share the CallableFactory instance between
 * {@link MindStackScriptEngine} and script bindings that need
 * to call JavaScript callbacks.
 * <p>
 * <strong>Thread Safety:</strong>
 * Uses ThreadLocal to ensure each thread has its own context.
 * Always call {@link #clear()} after use to prevent memory leaks.
 */
public final class EngineContext {

    /**
     * ThreadLocal storage for CallableFactory.
     * Each thread gets its own instance.
     */
    private static final ThreadLocal<CallableFactory> FACTORY = new ThreadLocal<>();

    /**
     * Private constructor to prevent instantiation.
     */
    private EngineContext() {
        // Utility class
    }

    /**
     * Set the CallableFactory for the current thread.
     * <p>
     * This should be called by {@link MindStackScriptEngine} before
     * executing any JavaScript that might use callbacks.
     *
     * @param factory the CallableFactory instance to set
     * @throws IllegalArgumentException if factory is null
     */
    public static void setCallableFactory(CallableFactory factory) {
        // Rejecting null here means a non-null result from getCallableFactory always came from a
        // real set call on this thread.
        if (factory == null) {
            throw new IllegalArgumentException("factory cannot be null");
        }
        // Overwrites any factory already set on this thread; there is no stacking, so nested use
        // on one thread sees only the last factory set.
        FACTORY.set(factory);
    }

    /**
     * Get the CallableFactory for the current thread.
     * <p>
     * Returns null if no factory has been set. Callers should check
     * for null or use {@link #hasCallableFactory()} first.
     *
     * @return the CallableFactory instance, or null if not set
     */
    public static CallableFactory getCallableFactory() {
        return FACTORY.get();
    }

    /**
     * Clear the CallableFactory for the current thread.
     * <p>
     * <strong>Important:</strong> Always call this method after use
     * to prevent memory leaks in thread pool environments.
     */
    public static void clear() {
        // remove drops this thread's entry entirely; afterwards getCallableFactory returns null
        // until set is called again.
        FACTORY.remove();
    }

    /**
     * Check if a CallableFactory is available in the current thread.
     *
     * @return true if a CallableFactory is set, false otherwise
     */
    public static boolean hasCallableFactory() {
        return FACTORY.get() != null;
    }
}
