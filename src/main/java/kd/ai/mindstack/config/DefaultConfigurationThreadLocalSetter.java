/*
 * Keeps a per-thread stack of DefaultConfiguration overrides on top of a process-wide default.
 * setup pushes an entry whose parent is the previous top, and close pops back to that parent.
 * Setups therefore nest and must be closed in reverse order, usually with try-with-resources.
 */
package kd.ai.mindstack.config;

import kd.ai.mindstack.utils.SPISingletonLoader;

/**
 * 用于配置默认配置 ThreadLocalSetter 的工具类
 */
public final class DefaultConfigurationThreadLocalSetter implements AutoCloseable {
    private static final ThreadLocal<DefaultConfigurationThreadLocalSetter> currentSetter;
    private static DefaultConfiguration defaultConfiguration;
    static {
        currentSetter = new ThreadLocal<>();
        //加载默认配置
        defaultConfiguration = SPISingletonLoader.loadSingle(DefaultConfiguration.class);
        if(defaultConfiguration == null){
            defaultConfiguration = SimpleConfiguration.INSTANCE;
        }
    }

    /**
     * 获取默认配置
     */
    public static DefaultConfiguration get(){
        var setter = currentSetter.get();
        return setter == null ? defaultConfiguration : setter.configuration;
    }

    /**
     * 设置并使用默认配置
     */
    public static DefaultConfigurationThreadLocalSetter setup(DefaultConfiguration configuration) {
        return new DefaultConfigurationThreadLocalSetter(configuration);
    }

    private final DefaultConfigurationThreadLocalSetter parent;
    private final DefaultConfiguration configuration;
    private DefaultConfigurationThreadLocalSetter(DefaultConfiguration configuration) {
        this.parent = currentSetter.get();
        this.configuration = configuration;
        currentSetter.set(this);
    }

    @Override
    public void close() {
        if (parent == null) {
            // Removing the entry, rather than setting null, clears the thread's slot once the
            // outermost setup closes.
            currentSetter.remove();
        } else {
            currentSetter.set(parent);
        }
    }
}
