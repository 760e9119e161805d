/*
 * Wraps GraalJS values into JsCallable objects that run the function and convert its result into
 * plain Java values. isCallable and wrapDirect apply the same test. A JsCallable passes through, a
 * Value is used as it is, and any other object is first converted through the stored Context
 * before canExecute is asked. Each wrapper records the thread that created it and refuses calls
 * from any other thread, so wrapDirect must run on the thread that will later invoke the callback.
 */
package kd.ai.mindstack.script.callable;

import kd.ai.mindstack.script.exception.ScriptExecutionException;
import kd.ai.mindstack.script.export.ScriptMethodExport;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;

/**
 * GraalJS implementation of CallableFactory.
 * 
 * <p>This factory encapsulates GraalJS-specific function wrapping logic.
 * 
 * <p>GraalJS supports function calls directly through Value.execute(),
 * so no special initialization is required.
 * 
 * </p>
 */
public class GraalCallableFactory implements CallableFactory {

    /**
     * Used only to turn non-Value arguments into Values for the canExecute test; this class never
     * closes it.
     */
    private final Context context;

    /**
     * Constructs a new GraalCallableFactory.
     * 
     * @param context GraalJS Context to use for Value operations
     */
    public GraalCallableFactory(Context context) {
        this.context = context;
    }

    @Override
    @ScriptMethodExport
    public boolean isCallable(Object obj) {
        // Support raw Java objects implementing JsCallable interface
        if (obj instanceof JsCallable) {
            return true;
        }

        // Support JavaScript Value objects; other objects are converted via the context
        Value value = (obj instanceof Value) ? (Value) obj : context.asValue(obj);
        return value.canExecute();
    }

    @Override
    public JsCallable wrapDirect(Object jsFunction) {
        // Support raw Java objects implementing JsCallable interface
        if (jsFunction instanceof JsCallable) {
            return (JsCallable) jsFunction;
        }

        // Support JavaScript Value objects
        Value value = (jsFunction instanceof Value) ? (Value) jsFunction : context.asValue(jsFunction);
        // Checked at wrap time, so a non-function fails here with IllegalArgumentException instead
        // of failing later inside call.
        if (!value.canExecute()) {
            throw new IllegalArgumentException("Object is not callable: " + jsFunction);
        }

        // Capture the current thread; the callable may only be invoked from it
        Thread expectedThread = Thread.currentThread();
        // Binding the thread here means a wrapper created on one thread and handed to another
        // throws IllegalStateException on every call.
        return new GraalJsCallable(value, expectedThread);
    }

    /**
     * GraalJS-specific JsCallable implementation.
     * 
     * <p>Checks that the function is called from the thread that created the wrapper.
     * </p>
     */
    private static class GraalJsCallable implements JsCallable {
        private final Value jsFunction;
        private final Thread expectedThread;

        GraalJsCallable(Value jsFunction, Thread expectedThread) {
            this.jsFunction = jsFunction;
            this.expectedThread = expectedThread;
        }

        @Override
        public Object call(Object... args) {
            // Thread invariant verification: callbacks must run on the engine thread
            Thread currentThread = Thread.currentThread();
            // Threads are compared by identity, so another thread fails even if it has the same
            // name.
            if (currentThread != expectedThread) {
                throw new IllegalStateException(
                    "JsCallable must be called on engine thread. " +
                    "Expected: " + expectedThread.getName() + ", " +
                    "Current: " + currentThread.getName() + ". " +
                    "Callbacks must be called synchronously within the script execution context.");
            }
            
            // Reached only on the creating thread; a Value that can no longer execute fails with
            // ScriptExecutionException before anything runs.
            if (!isValid()) {
                throw new ScriptExecutionException("JavaScript function is no longer valid");
            }
            // Catch order matters. Any IllegalStateException, including one raised while
            // ValueUnwrapper converts the result, is reported with the thread message. Script
            // errors then become ScriptExecutionException, and any other runtime error is wrapped
            // last.
            try {
                // The args array becomes the function's argument list, so call("a", 2) runs the JS
                // function with two arguments. The result comes back through ValueUnwrapper, so
                // numbers arrive as Integer, Long or Double and arrays as ArrayList.
                Value result = jsFunction.execute(args);
                // Unwrap the result to Java native type
                return ValueUnwrapper.unwrap(result);
            } catch (IllegalStateException e) {
                // GraalJS Context has been closed or accessed from the wrong thread
                throw new IllegalStateException(
                    "Callback failed - GraalJS Context accessed from wrong thread. " +
                    "Ensure callbacks are called synchronously within the script execution.", e);
            } catch (PolyglotException e) {
                throw new ScriptExecutionException("JavaScript callback error: " + e.getMessage(), e);
            } catch (RuntimeException e) {
                // Catch any other runtime errors during callback execution
                throw new ScriptExecutionException("Unexpected error during JS callback: " + e.getMessage(), e);
            }
        }

        @Override
        public boolean isValid() {
            return jsFunction != null && jsFunction.canExecute();
        }
    }
}
