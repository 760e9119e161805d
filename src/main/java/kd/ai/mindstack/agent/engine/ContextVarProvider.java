/*
 * Layers variable lookup over three slots: a runtime map written by set and setAll, a replaceable
 * custom provider, and a replaceable parent-context provider.
 */
package kd.ai.mindstack.agent.engine;

import java.util.Map;

import kd.ai.mindstack.agent.prompt.var.MapVarProvider;
import kd.ai.mindstack.agent.prompt.var.MixedVarProvider;
import kd.ai.mindstack.agent.prompt.var.VarProvider;

/**
 * Combines runtime, custom and parent-context variable providers.
 */
public final class ContextVarProvider extends MixedVarProvider {
    private final MapVarProvider runtimeVarProvider;

    public ContextVarProvider() {
        this(new MapVarProvider(), MapVarProvider.EMPTY);
    }

    public ContextVarProvider(VarProvider customVarProvider, VarProvider parentContextVarProvider) {
        super(new MapVarProvider(), customVarProvider, parentContextVarProvider);
        // Slot 0 is always the map created in the constructor, so this cast holds; the setters
        // below only replace slots 1 and 2.
        runtimeVarProvider = (MapVarProvider) providers.get(0);
    }

    void setCustomVarProvider(VarProvider customVarProvider) {
        providers.set(1, customVarProvider);
    }

    void setParentContextVarProvider(VarProvider parentContextVarProvider) {
        providers.set(2, parentContextVarProvider);
    }

    public void set(String key, Object value) {
        runtimeVarProvider.set(key, value);
    }

    public void setAll(Map<String, Object> all) {
        runtimeVarProvider.setAll(all);
    }
}
