/*
 * Marks a class whose public static methods should be exposed to scripts under a global name, read
 * by ScriptBindingsExporter.scanClass.
 */
package kd.ai.mindstack.script.export;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is required because scanClass reads this annotation through reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ScriptExport {

    /**
     * Namespace for this bindings class, used as JS global object name.
     *
     * @return the namespace
     */
    String namespace();

    /**
     * Whether to auto-register this bindings class in the registry.
     * Default is true.
     *
     * @return whether to auto-register
     */
    boolean autoRegister() default true;
}
