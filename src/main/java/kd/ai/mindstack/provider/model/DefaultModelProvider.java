/*
 * Delegates every lookup to ModelFactory, so each call runs the creator registered for that name;
 * nothing is cached here.
 */
package kd.ai.mindstack.provider.model;

import kd.ai.mindstack.model.Model;

/**
 * 默认的模型提供者，使用单例模式，使用ModelFactory来创建和管理模型。
 */
public final class DefaultModelProvider implements ModelProvider {
    public static final DefaultModelProvider INSTANCE = new DefaultModelProvider();

    private DefaultModelProvider() {
    }

    @Override
    public Model getOrCreateModel(String modelName) {
        return ModelFactory.createModel(modelName);
    }
}
