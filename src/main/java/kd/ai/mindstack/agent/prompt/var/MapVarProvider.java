/*
 * Variable source backed by a Map that it stores without copying, so changes through set, setAll
 * or clear are visible to other holders of that map, and theirs to it.
 */
package kd.ai.mindstack.agent.prompt.var;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MapVarProvider implements VarProvider {
    /**
     * Wraps Collections.emptyMap, so set, setAll and clear on it throw
     * UnsupportedOperationException.
     */
    public static final MapVarProvider EMPTY = new MapVarProvider(Collections.emptyMap());

    private final Map<String, Object> varMap;

    public MapVarProvider() {
        this(new HashMap<>());
    }

    public MapVarProvider(Map<String, Object> varMap) {
        this.varMap = varMap;
    }

    @Override
    public boolean containsKey(String key) {
        return varMap.containsKey(key);
    }

    @Override
    public Set<String> keySet() {
        return varMap.keySet();
    }

    @Override
    public Object get(String key) {
        // A missing key and a key mapped to null both return null; containsKey tells them apart.
        return varMap.get(key);
    }

    /**
     * 设置变量值，已有的将被覆盖
     *
     * @param key   key
     * @param value value
     * @return MapVarProvider
     */
    public MapVarProvider set(String key, Object value) {
        varMap.put(key, value);
        return this;
    }

    @Override
    public boolean isEmpty() {
        return varMap.isEmpty();
    }

    public void clear() {
        varMap.clear();
    }

    public void setAll(Map<String, Object> all) {
        varMap.putAll(all);
    }

    @Override
    public String toString() {
        return varMap.toString();
    }
}
