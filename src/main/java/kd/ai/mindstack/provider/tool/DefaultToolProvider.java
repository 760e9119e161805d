/*
 * Keeps tools in a concurrent map keyed by name and answers a lookup with a one-element list. A
 * null or unknown name gives null instead of an empty list.
 */
package kd.ai.mindstack.provider.tool;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ai.mindstack.agent.tool.ToolObject;

/**
 * 默认工具提供者实现
 *
 */
public class DefaultToolProvider implements ToolProvider {
    private final Map<String, ToolObject> toolsMap = new ConcurrentHashMap<>();

    public DefaultToolProvider() {
    }

    @Override
    public List<ToolObject> getTool(String toolName) {
        if (toolName == null) {
            return null;
        }
        ToolObject tool = toolsMap.get(toolName);
        if (tool == null) {
            return null;
        }
        // The single match is wrapped in an immutable list to fit the list-based contract.
        return Collections.singletonList(tool);
    }

    @Override
    public boolean hasTool(String toolName) {
        // A null name and an unknown name both give false.
        return getTool(toolName) != null;
    }

    @Override
    public int size() {
        return toolsMap.size();
    }

}
