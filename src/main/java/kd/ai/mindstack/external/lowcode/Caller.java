package kd.ai.mindstack.external.lowcode;

/**
 * 低代码能力（智能体、工作流程等）的调用器。
 *
 */
public interface Caller<T, R> {

    /**
     * 调用对应的能力。
     *
     * @param data 该工作流程、智能体需要的参数。
     * @return 调用的结果
     */
    R call(T data);
}
