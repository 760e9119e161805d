/*
 * Marker annotation for method parameters, kept at runtime so reflection can find it; it has no
 * attributes.
 */
package kd.ai.mindstack.agent.spec.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface MemoryId {
}
