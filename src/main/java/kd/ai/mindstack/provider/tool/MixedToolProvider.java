/*
 * Merges several tool providers into one and searches them in list order, returning the first
 * non-empty result. add appends and insert prepends, so an inserted provider takes priority over
 * all earlier ones. Both ignore null and any provider already present by equals.
 */
package kd.ai.mindstack.provider.tool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.ai.mindstack.agent.tool.ToolObject;

/**
 * 融合多个tool提供者
 *
 */
public class MixedToolProvider implements ToolProvider {

    protected final List<ToolProvider> providers = new ArrayList<>(10);

    public MixedToolProvider(ToolProvider... providers) {
        if (providers != null) {
            // The constructor keeps duplicates in the array, because only add and insert check
            // contains.
            this.providers.addAll(Arrays.asList(providers));
        }
    }

    public void add(ToolProvider toolProvider) {
        if (toolProvider != null &&
                !providers.contains(toolProvider)) {
            providers.add(toolProvider);
        }
    }

    public void insert(ToolProvider toolProvider) {
        if (toolProvider != null &&
                !providers.contains(toolProvider)) {
            providers.add(0, toolProvider);
        }
    }

    @Override
    public List<ToolObject> getTool(String toolName) {
        if (toolName == null) {
            return null;
        }
        for (ToolProvider provider : providers) {
            List<ToolObject> tools = provider.getTool(toolName);
            // An empty list counts as a miss, so the search moves on to the next provider.
            if (tools != null && !tools.isEmpty()) {
                return tools;
            }
        }
        return null;
    }

    @Override
    public boolean hasTool(String toolName) {
        return getTool(toolName) != null;
    }

    @Override
    public int size() {
        // Sums each provider's own count, so a name offered by two providers is counted twice.
        return providers.stream().mapToInt(ToolProvider::size).sum();
    }

    public int providerCount() {
        return providers.size();
    }
}
