/*
 * Chooses the ScriptExecutorProvider: the first provider that ServiceLoader finds on the
 * classpath, or else one that returns the executor unchanged. Never returns null.
 */
package kd.ai.mindstack.script.spi;

import java.util.Iterator;
import java.util.ServiceLoader;

public final class ScriptExecutorProviderLoader {

    private ScriptExecutorProviderLoader() {
    }

    public static ScriptExecutorProvider load() {
        Iterator<ScriptExecutorProvider> iterator = ServiceLoader.load(ScriptExecutorProvider.class).iterator();
        // 没有 SPI 实现时原样返回 executor
        return iterator.hasNext() ? iterator.next() : raw -> raw;
    }
}
