package kd.ai.mindstack.agent.spec.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在方法上的Tool规格信息.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Tool {
    /**
     * Tool名称
     */
    String name() default "";

    /**
     * Tool功能, 工具调用时向大模型说明.
     */
    String[] description() default "";

    /**
     * Tool输入参数规格.
     */
    P[] input() default {};

    /**
     * Tool输出参数规格.
     */
    P output() default @P(name = "");

    /**
     * System Prompt (系统提示词), Tool系统设定内容.
     */
    Message system() default @Message;

    /**
     * User Prompt (用户提示词).
     */
    Message user() default @Message;

    /**
     * AI应用编号, 默认为"sys", 表示系统应用.
     */
    String appId() default "sys";

    /**
     * 是否启用内容安全检查
     */
    boolean moderate() default false;
}
