/*
 * Hook pair run around work on another thread: set() installs thread-local data and remove()
 * clears it; NONE does nothing for either.
 */
package kd.ai.mindstack.thread;

/**
 * Setup thread local data for new thread
 *
 */
public interface ThreadLocalSetter {

    ThreadLocalSetter NONE = new ThreadLocalSetter() {

        @Override
        public void set() {
        }

        @Override
        public void remove() {
        }
    };

    void set();

    void remove();

}
