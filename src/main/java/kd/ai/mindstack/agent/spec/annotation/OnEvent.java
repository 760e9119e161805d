package kd.ai.mindstack.agent.spec.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 事件消息处理
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface OnEvent {
    /**
     * 事件名称
     * 默认为* , 所有事件
     */
    String value() default "*";

    /**
     * 是否只处理一次
     */
    boolean once() default false;
}
