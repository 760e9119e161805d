/*
 * Wraps Nashorn ScriptObjectMirror functions into JsCallable objects using only reflection, so
 * neither Nashorn package is needed at compile time. An object counts as a function when its class
 * name exactly matches one of the two mirror names and its isFunction method returns true;
 * JsCallable objects pass through unchanged. The reflected isFunction and call methods are cached
 * per class in static maps that all factory instances share. Each wrapper invokes call with a null
 * this.
 */
package kd.ai.mindstack.script.callable;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptEngine;

import kd.ai.mindstack.script.export.ScriptMethodExport;

/**
 * Nashorn implementation of CallableFactory.
 * 
 * <p>This factory encapsulates Nashorn-specific function wrapping logic.
 * ScriptObjectMirror is accessed via reflection so that both the JDK-bundled
 * and the standalone Nashorn are supported.
 * 
 * </p>
 */
public class NashornCallableFactory implements CallableFactory {

    private static final String NASHORN_MIRROR_CLASS_JDK =
            "jdk.nashorn.api.scripting.ScriptObjectMirror";
    private static final String NASHORN_MIRROR_CLASS_STANDALONE =
            "org.openjdk.nashorn.api.scripting.ScriptObjectMirror";

    /**
     * Concurrent maps let factories on different threads fill the caches at the same time; each
     * concrete mirror class gets its own entry.
     */
    private static final Map<Class<?>, Method> CALL_METHOD_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> IS_FUNCTION_CACHE = new ConcurrentHashMap<>();

    private final ScriptEngine scriptEngine;

    /**
     * Constructs a new NashornCallableFactory.
     *
     * @param scriptEngine Nashorn ScriptEngine
     */
    public NashornCallableFactory(ScriptEngine scriptEngine) {
        this.scriptEngine = scriptEngine;
    }

    @Override
    @ScriptMethodExport
    public boolean isCallable(Object obj) {
        // Support raw Java objects implementing JsCallable interface
        if (obj instanceof JsCallable) {
            return true;
        }
        // Support Nashorn ScriptObjectMirror using reflection
        return isScriptObjectMirrorFunction(obj);
    }

    /**
     * Checks whether the given object is a Nashorn ScriptObjectMirror function using reflection.
     *
     * @param obj object to check
     * @return true if the object is a function, false otherwise
     */
    private static boolean isScriptObjectMirrorFunction(Object obj) {
        if (obj == null) {
            return false;
        }
        Class<?> clazz = obj.getClass();
        String className = clazz.getName();
        // Names are compared exactly, so a subclass or any other class with isFunction is rejected
        // before any reflection runs.
        if (!NASHORN_MIRROR_CLASS_JDK.equals(className)
                && !NASHORN_MIRROR_CLASS_STANDALONE.equals(className)) {
            return false;
        }
        try {
            // ConcurrentHashMap does not store a null result from the lambda, so a class without
            // isFunction is looked up again on every check.
            Method isFunctionMethod = IS_FUNCTION_CACHE.computeIfAbsent(clazz, k -> {
                try {
                    return k.getMethod("isFunction");
                } catch (NoSuchMethodException e) {
                    return null; // isFunction() not available
                }
            });
            // Boolean.TRUE.equals also treats a null or non-Boolean return value as false.
            return isFunctionMethod != null && Boolean.TRUE.equals(isFunctionMethod.invoke(obj));
        } catch (Exception e) {
            // Any reflection failure, such as an access error or an exception thrown by
            // isFunction, is reported as "not a function" instead of being propagated.
            return false;
        }
    }

    @Override
    public JsCallable wrapDirect(Object jsFunction) {
        // Support raw Java objects implementing JsCallable interface
        if (jsFunction instanceof JsCallable) {
            return (JsCallable) jsFunction;
        }
        // Support Nashorn ScriptObjectMirror
        if (!isScriptObjectMirrorFunction(jsFunction)) {
            throw new IllegalArgumentException(
                    "Object is not callable: " + jsFunction);
        }
        // Only a mirror that reports itself as a function reaches here, so call is later looked up
        // on a class already known to be a mirror.
        return new NashornJsCallable(jsFunction);
    }


    /**
     * Nashorn-specific JsCallable implementation.
     */
    private static class NashornJsCallable implements JsCallable {
        private final Object scriptObjectMirror;
        private final Class<?> mirrorClass;

        NashornJsCallable(Object scriptObjectMirror) {
            this.scriptObjectMirror = scriptObjectMirror;
            this.mirrorClass = scriptObjectMirror.getClass();
        }

        @Override
        public Object call(Object... args) {
            try {
                // Unlike the isFunction lookup, a missing call method throws; the catch below
                // wraps it again, so callers see a RuntimeException whose cause is this one.
                Method callMethod = CALL_METHOD_CACHE.computeIfAbsent(mirrorClass, clazz -> {
                    try {
                        return clazz.getMethod("call", Object.class, Object[].class);
                    } catch (NoSuchMethodException e) {
                        throw new RuntimeException("ScriptObjectMirror.call() method not found", e);
                    }
                });
                // Invoke with a null "this" argument
                return callMethod.invoke(scriptObjectMirror, null, args);
            } catch (Exception e) {
                // An error thrown by the script arrives as InvocationTargetException with the
                // script error as its cause; every failure leaves as a plain RuntimeException, not
                // ScriptExecutionException.
                throw new RuntimeException("Failed to call Nashorn JavaScript function: " + e.getMessage(), e);
            }
        }

        @Override
        public boolean isValid() {
            // Validity reuses the reflective function test, so it depends on the mirror still
            // reporting isFunction as true.
            return scriptObjectMirror != null && isScriptObjectMirrorFunction(scriptObjectMirror);
        }
    }
}
