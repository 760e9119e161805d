/*
 * GraalJS proxy alternative to the generated JS wrapper: a ProxyObject whose members are the
 * class's exportable public static methods (ScriptBindingsExporter.scanStaticMethods), each a
 * ProxyExecutable that picks the overload by argument count, unwraps Unwrappable host arguments
 * and converts the others to the parameter types.
 */
package kd.ai.mindstack.script.export;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.mindstack.script.bindings.ArgumentUnwrapper;
import kd.ai.mindstack.utils.ExceptionUtil;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;
import org.graalvm.polyglot.proxy.ProxyObject;

public final class ScriptExportProxy {

    private ScriptExportProxy() {
    }

    public static Object create(Class<?> bindingsClass) {
        Map<String, Map<Integer, Method>> byName = new LinkedHashMap<>();
        for (Method m : ScriptBindingsExporter.scanStaticMethods(bindingsClass)) {
            byName.computeIfAbsent(m.getName(), k -> new LinkedHashMap<>()).put(m.getParameterCount(), m);
        }
        Map<String, Object> members = new LinkedHashMap<>();
        byName.forEach((name, overloads) -> members.put(name, (ProxyExecutable) args -> {
            Method m = overloads.get(args.length);
            if (m == null) {
                throw new IllegalArgumentException("No overload for " + name + " with " + args.length + " arguments");
            }
            Object[] javaArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Value v = args[i];
                javaArgs[i] = v.isHostObject() ? ArgumentUnwrapper.unwrap(v.asHostObject())
                        : v.isNull() ? null : v.as(m.getParameterTypes()[i]);
            }
            try {
                return m.invoke(null, javaArgs);
            } catch (InvocationTargetException e) {
                throw ExceptionUtil.wrapAsRuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }));
        return ProxyObject.fromMap(members);
    }
}
