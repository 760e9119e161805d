/*
 * Immutable record of one scanned bindings class: its namespace, the class, its exportable methods
 * and the auto-register flag. ScriptBindingsExporter.scanClass creates it and ScriptExportRegistry
 * stores it under the namespace.
 */
package kd.ai.mindstack.script.export;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ScriptExportEntry {
    
    private final String namespace;

    private final Class<?> bindingsClass;

    private final List<Method> methods;

    private final boolean autoRegister;

    public ScriptExportEntry(String namespace, Class<?> bindingsClass, List<Method> methods, boolean autoRegister) {
        this.namespace = namespace;
        this.bindingsClass = bindingsClass;
        // The list is copied and then wrapped, so later changes to the caller's list are not seen
        // and callers of getMethods cannot modify it. A null list throws NullPointerException
        // here.
        this.methods = Collections.unmodifiableList(new ArrayList<>(methods));
        this.autoRegister = autoRegister;
    }

    public String getNamespace() {
        return namespace;
    }

    public Class<?> getBindingsClass() {
        return bindingsClass;
    }

    public List<Method> getMethods() {
        return methods;
    }

    public boolean isAutoRegister() {
        return autoRegister;
    }

    @Override
    public String toString() {
        // Reports only the method count, not the methods themselves, to keep log lines short.
        return "ScriptExportEntry{" +
                "namespace='" + namespace + '\'' +
                ", bindingsClass=" + bindingsClass.getName() +
                ", methodCount=" + methods.size() +
                ", autoRegister=" + autoRegister +
                '}';
    }
}
