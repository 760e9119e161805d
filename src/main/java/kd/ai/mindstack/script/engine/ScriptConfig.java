package kd.ai.mindstack.script.engine;

import java.util.HashMap;
import java.util.Map;

import kd.ai.mindstack.script.pool.PoolConfig;

/**
 * Immutable configuration for script execution security and behavior.
 * <p>
 * Use {@link #DEFAULT} for secure defaults, or build custom configurations:
 * <pre>
 * {@code
 * ScriptConfig config = ScriptConfig.builder()
 *     .enableSecurity(true)
 *     .allowIO(false)
 *     .allowCreateThread(false)
 *     .build();
 * }
 * </pre>
 * </p>
 *
 */
public class ScriptConfig {

    /**
     * Default secure configuration.
     * <ul>
     *   <li>Security scanning enabled</li>
     *   <li>IO operations disabled</li>
     *   <li>Thread creation disabled</li>
     * </ul>
     */
    public static final ScriptConfig DEFAULT = new Builder().build();

    private final boolean enableSecurity;
    private final ScriptEngineType preferredEngine;
    private final Map<String, Object> defaultBindings;
    private final boolean enableDebug;
    private final boolean allowIO;
    private final boolean allowCreateThread;
    private final int contextPoolSize;
    private final int poolMaxWaitMillis;

    private ScriptConfig(Builder builder) {
        this.enableSecurity = builder.enableSecurity;
        this.preferredEngine = builder.preferredEngine;
        this.defaultBindings = builder.defaultBindings;
        this.enableDebug = builder.enableDebug;
        this.allowIO = builder.allowIO;
        this.allowCreateThread = builder.allowCreateThread;
        this.contextPoolSize = builder.contextPoolSize;
        this.poolMaxWaitMillis = builder.poolMaxWaitMillis;
    }

    /**
     * Whether security scanning is enabled.
     *
     * @return {@code true} if security scanning is enabled
     */
    public boolean isEnableSecurity() {
        return enableSecurity;
    }

    /**
     * Get preferred script engine type.
     *
     * @return preferred engine type
     */
    public ScriptEngineType getPreferredEngine() {
        return preferredEngine;
    }

    /**
     * Get default bindings to inject into every script execution.
     *
     * @return default bindings map
     */
    public Map<String, Object> getDefaultBindings() {
        return defaultBindings;
    }

    /**
     * Whether debug mode is enabled.
     *
     * @return {@code true} if debug mode is enabled
     */
    public boolean isEnableDebug() {
        return enableDebug;
    }

    /**
     * Whether IO operations are allowed.
     *
     * @return {@code true} if IO is allowed
     */
    public boolean isAllowIO() {
        return allowIO;
    }

    /**
     * Whether thread creation is allowed.
     *
     * @return {@code true} if thread creation is allowed
     */
    public boolean isAllowCreateThread() {
        return allowCreateThread;
    }

    /**
     * Get the context pool size.
     *
     * @return number of pooled contexts
     */
    public int getContextPoolSize() {
        return contextPoolSize;
    }

    /**
     * Get the maximum wait time for pool context borrowing.
     *
     * @return max wait time in milliseconds
     */
    public int getPoolMaxWaitMillis() {
        return poolMaxWaitMillis;
    }

    /**
     * Create a new builder for custom configurations.
     *
     * @return a new builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for {@link ScriptConfig}.
     */
    public static class Builder {
        private boolean enableSecurity = true;
        private ScriptEngineType preferredEngine = ScriptEngineType.AUTO;
        private Map<String, Object> defaultBindings = new HashMap<>();
        private boolean enableDebug = false;
        private boolean allowIO = false;
        private boolean allowCreateThread = false;
        private int contextPoolSize = PoolConfig.DEFAULT_POOL_SIZE;
        private int poolMaxWaitMillis = PoolConfig.DEFAULT_MAX_WAIT_MILLIS;

        public Builder enableSecurity(boolean enableSecurity) {
            this.enableSecurity = enableSecurity;
            return this;
        }

        public Builder preferredEngine(ScriptEngineType preferredEngine) {
            this.preferredEngine = preferredEngine;
            return this;
        }

        public Builder addBinding(String name, Object value) {
            this.defaultBindings.put(name, value);
            return this;
        }

        public Builder bindings(Map<String, Object> bindings) {
            if (bindings != null) {
                this.defaultBindings.putAll(bindings);
            }
            return this;
        }

        public Builder enableDebug(boolean enableDebug) {
            this.enableDebug = enableDebug;
            return this;
        }

        public Builder allowIO(boolean allowIO) {
            this.allowIO = allowIO;
            return this;
        }

        public Builder allowCreateThread(boolean allowCreateThread) {
            this.allowCreateThread = allowCreateThread;
            return this;
        }

        public Builder contextPoolSize(int contextPoolSize) {
            this.contextPoolSize = contextPoolSize;
            return this;
        }

        public Builder poolMaxWaitMillis(int poolMaxWaitMillis) {
            this.poolMaxWaitMillis = poolMaxWaitMillis;
            return this;
        }

        public ScriptConfig build() {
            return new ScriptConfig(this);
        }
    }
}
