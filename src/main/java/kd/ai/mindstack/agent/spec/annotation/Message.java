/*
 * Prompt text for the system and user members of Agent and Tool: value lines joined by delimiter,
 * newline by default, plus an optional resource path.
 */
package kd.ai.mindstack.agent.spec.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface Message {
    /**
     * 消息内容
     */
    String[] value() default {""};
    /**
     * 消息内容连接符
     */
    String delimiter() default "\n";

    /**
     * 资源路径
     */
    String resource() default "";
}
