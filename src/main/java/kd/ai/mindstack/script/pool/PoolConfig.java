/*
 * Holds the settings GraalJSContextPool reads: how many contexts and threads to create, and the
 * default wait in milliseconds for a free context. Values are set on the Builder and checked in
 * build. They are then fixed, since the fields are final and there are no setters.
 */
package kd.ai.mindstack.script.pool;

/**
 * Context 池配置类
 * 支持不可变对象和 Builder 模式构建
 */
public class PoolConfig {

    /**
     * The default is read once at class load. For example, a machine with 8 processors gets 8
     * contexts and 8 threads.
     */
    public static final int DEFAULT_POOL_SIZE = Runtime.getRuntime().availableProcessors();
    public static final boolean DEFAULT_ENABLE_POOLING = true;
    /**
     * By default, a borrower waits up to 30 seconds for a free context before withContext throws
     * TimeoutException.
     */
    public static final int DEFAULT_MAX_WAIT_MILLIS = 30000;

    private final int poolSize;
    private final boolean enablePooling;
    private final int maxWaitMillis;

    private PoolConfig(Builder builder) {
        this.poolSize = builder.poolSize;
        this.enablePooling = builder.enablePooling;
        this.maxWaitMillis = builder.maxWaitMillis;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public boolean isEnablePooling() {
        return enablePooling;
    }

    public int getMaxWaitMillis() {
        return maxWaitMillis;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private int poolSize = DEFAULT_POOL_SIZE;
        private boolean enablePooling = DEFAULT_ENABLE_POOLING;
        private int maxWaitMillis = DEFAULT_MAX_WAIT_MILLIS;

        public Builder poolSize(int poolSize) {
            this.poolSize = poolSize;
            return this;
        }

        public Builder enablePooling(boolean enablePooling) {
            this.enablePooling = enablePooling;
            return this;
        }

        public Builder maxWaitMillis(int maxWaitMillis) {
            this.maxWaitMillis = maxWaitMillis;
            return this;
        }

        /**
         * build rejects a poolSize of zero or less and a negative wait. A wait of 0 passes and
         * makes withContext fail at once when every context is busy.
         */
        public PoolConfig build() {
            if (poolSize <= 0) {
                throw new IllegalArgumentException("poolSize must be positive: " + poolSize);
            }
            if (maxWaitMillis < 0) {
                throw new IllegalArgumentException("maxWaitMillis must be non-negative: " + maxWaitMillis);
            }
            return new PoolConfig(this);
        }
    }
}
