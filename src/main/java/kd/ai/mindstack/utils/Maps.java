/*
 * Builds a mutable, insertion-ordered Map<String,Object> from alternating keys and values, e.g.
 * Maps.of("a", 1, "b", null). An odd count or a null key is refused; values may be null.
 */
package kd.ai.mindstack.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {

    private Maps() {
    }

    public static Map<String, Object> of(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (keysAndValues == null) {
            return map;
        }
        Assert.isTrue(keysAndValues.length % 2 == 0, "keys and values must come in pairs");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Assert.notNull(keysAndValues[i], "key must not be null");
            map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return map;
    }
}
