/*
 * Caches chat models in one static map keyed by model name, so every agent context reuses the
 * model built by whichever context first asked for that name.
 */
package kd.ai.mindstack.agent.interceptor.chat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.model.chat.ChatModel;

final class ChatModelCache {

    private static final Map<String, ChatModel> modelCache = new ConcurrentHashMap<>();

    static ChatModel getOrCreateModel(AgentContext context, String model) {
        // A plain get first skips computeIfAbsent on cache hits.
        ChatModel chatModel = modelCache.get(model);
        if (chatModel == null) {
            chatModel = modelCache.computeIfAbsent(model, k -> {
                return (ChatModel) context.getModelProvider().getOrCreateModel(model);
            });
        }
        return chatModel;
    }

}
