/*
 * Common contract for models: every model reports its name, and it claims no features unless an
 * implementation overrides hasFeature.
 */
package kd.ai.mindstack.model;

@SuppressWarnings({"unused"})
public interface Model {
    /**
     * 返回模型名称
     *
     * @return 模型名称
     */
    String getModel();

    /**
     * 检查模型是否支持指定特性
     *
     * @param feature 模型特性
     * @return yes/no
     */
    default boolean hasFeature(ModelFeature feature) {
        return false;
    }

}
