/*
 * Chains several VarProviders into one ordered view. Lookups go through the list in order, and the
 * first provider holding a key answers, so earlier providers shadow later ones.
 */
package kd.ai.mindstack.agent.prompt.var;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MixedVarProvider implements VarProvider {
    /**
     * List order defines precedence: insert puts a provider at the highest priority, add at the
     * lowest.
     */
    protected final List<VarProvider> providers;

    public MixedVarProvider(VarProvider... providers) {
        this.providers = new ArrayList<>(10);
        this.providers.addAll(Arrays.asList(providers));
    }

    public void add(VarProvider varProvider) {
        // A provider already in the list, compared by equals, is not added twice.
        if (!providers.contains(varProvider)) {
            providers.add(varProvider);
        }
    }

    public void insert(VarProvider varProvider) {
        if (!providers.contains(varProvider)) {
            providers.add(0, varProvider);
        }
    }

    @Override
    public boolean containsKey(String key) {
        for (VarProvider provider : providers) {
            if (provider.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<String> keySet() {
        Set<String> set = new HashSet<>();
        for (VarProvider provider : providers) {
            set.addAll(provider.keySet());
        }
        return set;
    }

    @Override
    public Object get(String key) {
        for (VarProvider provider : providers) {
            // The first provider containing the key wins even when its value is null; later
            // providers are not consulted.
            if (provider.containsKey(key)) {
                return provider.get(key);
            }
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        for (VarProvider provider : providers) {
            if (!provider.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // Shows the merged view: each key with the value get would return for it.
        Map<String, Object> map = new HashMap<>(10);
        for (String key : keySet()) {
            map.put(key, get(key));
        }
        return map.toString();
    }
}
