/*
 * Contract for resolving a model name to a model instance.
 */
package kd.ai.mindstack.provider.model;

import kd.ai.mindstack.model.Model;

/**
 * 模型提供者接口，用于根据模型名称获取或创建模型实例。
 */
public interface ModelProvider {

    Model getOrCreateModel(String modelName);

}
