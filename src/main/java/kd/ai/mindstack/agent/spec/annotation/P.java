/*
 * Describes one input or output parameter for Agent and Tool. name has no default and must be
 * given, and required defaults to true.
 */
package kd.ai.mindstack.agent.spec.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE})
public @interface P {
    String name();
    String description() default "";
    String type() default "";
    String typeSchema() default "";
    boolean required() default true;
}
