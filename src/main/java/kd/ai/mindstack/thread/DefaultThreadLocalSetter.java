/*
 * Carries the creating thread's configuration into another thread: the field captures it at
 * construction, set() installs it in the current thread, and remove() closes the handle that set()
 * returned.
 */
package kd.ai.mindstack.thread;

import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.config.DefaultConfigurationThreadLocalSetter;

public class DefaultThreadLocalSetter implements ThreadLocalSetter {
    private final DefaultConfiguration configuration = DefaultConfigurationThreadLocalSetter.get();
    private DefaultConfigurationThreadLocalSetter setter;

    @Override
    public void set() {
        setter = DefaultConfigurationThreadLocalSetter.setup(configuration);
    }

    @Override
    public void remove() {
        if (setter != null) {
            setter.close();
        }
    }
}
