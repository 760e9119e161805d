/*
 * Calls a reflected method on a target, sending interface default methods through whichever
 * mechanism the running JVM offers. On Java 16+ it uses InvocationHandler.invokeDefault, found
 * reflectively. Otherwise it binds a private-access Lookup for the declaring interface to the
 * proxy, with one Lookup cached per class. Access failures are rethrown as IllegalAccessException
 * with guidance text.
 */
package kd.ai.mindstack.agent.engine;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Invokes methods on proxies, including interface default methods,
 * handling the differences between Java versions.
 */
public final class MethodInvoker {
    /**
     * One Lookup per declaring class, kept for the JVM's lifetime; entries are never removed.
     */
    private static final Map<Class<?>, Lookup> lookupObjectMap = new ConcurrentHashMap<>();
    /**
     * One lock per class, so building Lookups for different classes does not contend.
     */
    private static final Map<Class<?>, Object> lookupObjectLockMap = new ConcurrentHashMap<>();

    private static final int JAVA_VERSION = getJavaVersion();
    private static final boolean IS_JAVA16_OR_LATER = JAVA_VERSION >= 16;
    private static final boolean IS_JAVA9_OR_LATER = JAVA_VERSION >= 9;

    /**
     * Parses java.version. For example, "1.8.0_292" yields 8 from the character after "1.",
     * "17.0.2" yields 17 from the text before the first dot, and "21" is used as it is.
     */
    private static int getJavaVersion() {
        String version = System.getProperty("java.version");
        if (version.startsWith("1.")) {
            version = version.substring(2, 3);
        } else {
            int dot = version.indexOf(".");
            if (dot != -1) {
                version = version.substring(0, dot);
            }
        }
        return Integer.parseInt(version);
    }

    /**
     * Non-default methods go through plain reflection, so exceptions from the target arrive
     * wrapped in InvocationTargetException. On a proxy, Method.invoke would dispatch to the
     * proxy's handler instead of running a default body.
     */
    public static Object invokeMethod(Object proxy, final Method method, final Object[] args) throws Throwable {
        if (method.isDefault()) {
            return invokeDefaultMethod(proxy, method, args);
        } else {
            return method.invoke(proxy, args);
        }
    }

    /**
     * Calls a default method, using InvocationHandler.invokeDefault on Java 16+ and a private Lookup otherwise
     */
    private static Object invokeDefaultMethod(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            if (IS_JAVA16_OR_LATER) {
                return invokeDefaultJava16Plus(proxy, method, args);
            } else {
                Class<?> declaringClass = method.getDeclaringClass();
                return lookup(declaringClass)
                        .unreflectSpecial(method, declaringClass)
                        .bindTo(proxy)
                        .invokeWithArguments(args);
            }
        } catch (IllegalAccessException e) {
            // Both IllegalAccessException and any exception whose simple name is
            // InaccessibleObjectException become the explanatory IllegalAccessException. Matching
            // by name avoids referencing a class that exists only from Java 9.
            throw enhanceException(method, e);
        } catch (Exception e) {
            if (e.getClass().getSimpleName().equals("InaccessibleObjectException")) {
                throw enhanceException(method, e);
            }
            throw e;
        }
    }

    private static Object invokeDefaultJava16Plus(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // Looked up reflectively so no direct reference to the Java 16 API is needed; it is
            // called statically with the proxy, method and arguments.
            Method invokeDefault = InvocationHandler.class.getMethod("invokeDefault", Object.class, Method.class, Object[].class);
            // Reflective invocation wraps anything thrown by the default method in
            // InvocationTargetException.
            return invokeDefault.invoke(null, proxy, method, args);
        } catch (NoSuchMethodException e) {
            // Fall back to the Lookup-based call
            Class<?> declaringClass = method.getDeclaringClass();
            return lookup(declaringClass)
                    .unreflectSpecial(method, declaringClass)
                    .bindTo(proxy)
                    .invokeWithArguments(args);
        }
    }

    /**
     * The first read avoids locking on a cache hit. On a miss, the per-class lock serialises
     * creation and the second read ensures only one Lookup is built per class.
     */
    private static Lookup lookup(Class<?> declaringClass) throws Exception {
        // 双重检查锁定模式
        Lookup ret = lookupObjectMap.get(declaringClass);
        if (ret != null) {
            return ret;
        }

        // ConcurrentHashMap.computeIfAbsent gives every racing thread the same lock object for a
        // class.
        Object lock = lookupObjectLockMap.computeIfAbsent(declaringClass, cls -> new Object());

        synchronized (lock) {
            ret = lookupObjectMap.get(declaringClass);
            if (ret != null) {
                return ret;
            }

            // 创建Lookup对象
            ret = IS_JAVA9_OR_LATER ?
                    createLookupJava9Plus(declaringClass) :
                    createLookupJava8(declaringClass);

            lookupObjectMap.put(declaringClass, ret);
            return ret;
        }
    }

    /**
     * Uses the private Lookup(Class, int) constructor with all access modes so unreflectSpecial
     * may call the interface's default method; setAccessible must succeed for this to work.
     */
    private static Lookup createLookupJava8(Class<?> declaringClass) throws Exception {
        Constructor<Lookup> constructor = Lookup.class
                .getDeclaredConstructor(Class.class, int.class);
        constructor.setAccessible(true);
        int allModes = Lookup.PUBLIC | Lookup.PRIVATE |
                Lookup.PROTECTED | Lookup.PACKAGE;
        return constructor.newInstance(declaringClass, allModes);
    }

    /**
     * Calls privateLookupIn reflectively to get a private Lookup on the declaring class, and falls
     * back to the Java 8 constructor when that method is absent.
     */
    private static Lookup createLookupJava9Plus(Class<?> declaringClass) throws Exception {
        try {
            Method privateLookupIn = MethodHandles.class
                    .getMethod("privateLookupIn", Class.class, Lookup.class);
            return (Lookup) privateLookupIn.invoke(
                    null, declaringClass, MethodHandles.lookup());
        } catch (NoSuchMethodException e) {
            return createLookupJava8(declaringClass);
        }
    }

    /**
     * Builds a message listing likely access causes and remedies, appends the original message and
     * keeps the original exception as the cause.
     */
    private static IllegalAccessException enhanceException(Method method, Exception originalException) {
        String className = method.getDeclaringClass().getName();
        String methodName = method.getName();

        StringBuilder message = new StringBuilder();
        message.append(String.format("Unable to invoke default method %s.%s()\n", className, methodName));
        message.append("Possible causes:\n");
        message.append("1. Interface is not public (package-private interface)\n");
        message.append("2. Java 17+ module access restrictions\n");
        message.append("3. Cross-module access not properly configured with 'opens'\n\n");
        message.append("Solutions:\n");
        message.append("- Make the interface public\n");
        message.append("- Add JVM parameter: --add-opens java.base/java.lang.reflect=ALL-UNNAMED\n");
        message.append("- Check module-info.java configuration\n\n");
        message.append("Original error: ").append(originalException.getMessage());

        IllegalAccessException enhanced = new IllegalAccessException(message.toString());
        enhanced.initCause(originalException);
        return enhanced;
    }
}
