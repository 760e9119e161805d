/*
 * Turns a script function into a Consumer, Predicate or Function, so Java stream and callback code
 * can use it. Each to... method rejects a null factory and asks the factory whether the object is
 * callable. It then wraps the object with wrapDirect and places the result in the matching adapter
 * class; any other object raises IllegalArgumentException that names its class. Every adapter
 * passes exactly one argument to the function and checks isValid before each call. A function that
 * can no longer run therefore fails with ScriptExecutionException before it reaches the engine.
 */
package kd.ai.mindstack.script.callable;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.ai.mindstack.script.exception.ScriptExecutionException;

/**
 * Utility class providing adapters to convert JsCallable into standard Java functional interfaces.
 * 
 * <p>This class provides convenience methods for adapting JsCallable into
 * java.util.function interfaces, enabling JavaScript functions to be used
 * in stream processing and other functional interface contexts.
 * 
 * <p><b>Key Design Points:</b>
 * <ul>
 *   <li>Type-specific adapters: Consumer<String> and Consumer<Object> are separate types</li>
 *   <li>Lifecycle validation: All adapters validate JsCallable.isValid() before invocation</li>
 *   <li>CallableFactory injection: Factory methods accept a CallableFactory parameter
 *       to check and wrap the function independently of the engine</li>
 * </ul>
 * 
 * </p>
 * 
 * @see JsCallable
 */
public final class JsCallableAdapters {
    
    /**
     * Private, so the class is used only through its static methods and nested adapters.
     */
    private JsCallableAdapters() {
        // Utility class, prevent instantiation
    }
    
    /**
     * Adapter class for converting JsCallable to Consumer<String>.
     * 
     * <p>Each accepted String is passed to the JavaScript function as a single argument.
     * 
     * </p>
     * 
     * @see JsCallable
     */
    public static class JsCallableStringConsumer implements Consumer<String> {
        /**
         * Fixed at construction, so every accept goes to this one function, and any thread rule of
         * the underlying wrapper applies to each line.
         */
        private final JsCallable jsFunction;
        
        public JsCallableStringConsumer(JsCallable jsFunction) {
            this.jsFunction = jsFunction;
        }
        
        @Override
        public void accept(String line) {
            // Defensive check: Validate function is still usable
            if (!jsFunction.isValid()) {
                // Thrown before the call, so nothing reaches the script once isValid reports
                // false; for a GraalJS wrapper, that is when the Value can no longer execute.
                throw new ScriptExecutionException("JavaScript function is no longer valid");
            }
            // Pass each line as an independent parameter to JavaScript function
            jsFunction.call(line);
        }
    }
    
    /**
     * Converts a JS function to a Consumer<String>.
     * 
     * <p>Uses CallableFactory interface instead of Context for engine-independent
     * dependency. Works with both GraalJS and Nashorn engines.</p>
     * 
     * @param obj the JS function to convert
     * @param factory the CallableFactory to use for wrapping
     * @return a Consumer<String> that wraps the JS function
     * @throws IllegalArgumentException if factory is null or obj is not a JS function
     */
    public static Consumer<String> toStringConsumer(Object obj, CallableFactory factory) {
        // The factory is checked first, so a null factory fails even when obj is a valid function.
        if (factory == null) {
            throw new IllegalArgumentException("CallableFactory cannot be null");
        }
        // Single JS function
        if (factory.isCallable(obj)) {
            // isCallable has already passed, so wrapDirect is expected to succeed here; both
            // factories return an existing JsCallable as it is instead of wrapping it again.
            JsCallable jsCallable = factory.wrapDirect(obj);
            return new JsCallableStringConsumer(jsCallable);
        }
        
        // The message names the rejected class, for example "class java.lang.String" for a plain
        // string, or "null" when obj is null.
        throw new IllegalArgumentException(
            "Object is not a callable JavaScript function: " + 
            (obj != null ? obj.getClass() : "null"));
    }
    
    /**
     * Adapter class for converting JsCallable to Consumer<Object>.
     * 
     * <p>Typical use case: JavaScript callback function receiving a single row.
     * 
     */
    public static class JsCallableObjectConsumer implements Consumer<Object> {
        /**
         * Accepts rows of any type; whatever the function returns is discarded.
         */
        private final JsCallable jsFunction;
        
        public JsCallableObjectConsumer(JsCallable jsFunction) {
            this.jsFunction = jsFunction;
        }
        
        @Override
        public void accept(Object row) {
            // Defensive check: Validate function is still usable
            if (!jsFunction.isValid()) {
                throw new ScriptExecutionException("JavaScript function is no longer valid");
            }
            // One call per row, with the row as the only argument; a null row is passed on as
            // null.
            jsFunction.call(row);
        }
    }
    
    /**
     * Converts a JS function to a Consumer<Object>.
     * 
     * <p>Uses CallableFactory interface instead of Context for engine-independent
     * dependency. Works with both GraalJS and Nashorn engines.</p>
     * 
     * @param obj the JS function to convert
     * @param factory the CallableFactory to use for wrapping
     * @return a Consumer<Object> that wraps the JS function
     * @throws IllegalArgumentException if factory is null or obj is not a JS function
     */
    public static Consumer<Object> toObjectConsumer(Object obj, CallableFactory factory) {
        // Same steps as toStringConsumer: null factory check, callable check, wrap, then adapt;
        // only the adapter type differs.
        if (factory == null) {
            throw new IllegalArgumentException("CallableFactory cannot be null");
        }
        // Single JS function
        if (factory.isCallable(obj)) {
            JsCallable jsCallable = factory.wrapDirect(obj);
            return new JsCallableObjectConsumer(jsCallable);
        }
        
        // Reached for null and for every non-callable value, for example a Map, a number, or a
        // GraalJS Value that cannot execute.
        throw new IllegalArgumentException(
            "Object is not a callable JavaScript function: " + 
            (obj != null ? obj.getClass() : "null"));
    }
    
    /**
     * Adapter class for converting JsCallable to Predicate<Object>.
     * 
     * <p>Typical use case: JavaScript callback function receiving a single row
     * and returning a boolean for filtering operations.
     * 
     */
    public static class JsCallableObjectPredicate implements Predicate<Object> {
        /**
         * Unlike the consumers, this adapter uses the function's return value to decide each test.
         */
        private final JsCallable jsFunction;
        
        public JsCallableObjectPredicate(JsCallable jsFunction) {
            this.jsFunction = jsFunction;
        }
        
        @Override
        public boolean test(Object row) {
            // Defensive check: Validate function is still usable
            if (!jsFunction.isValid()) {
                throw new ScriptExecutionException("JavaScript function is no longer valid");
            }
            // With the GraalJS wrapper the result is already unwrapped, so a JS true arrives here
            // as Boolean.TRUE.
            Object result = jsFunction.call(row);
            // Convert result to boolean
            if (result instanceof Boolean) {
                // Only a Boolean true passes the test; any other result, such as 1, "yes" or null,
                // ends as false.
                return (Boolean) result;
            }
            // Non-boolean results count as false
            return Boolean.TRUE.equals(result);
        }
    }
    
    /**
     * Converts a JS function to a Predicate<Object>.
     * 
     * <p>Unlike {@link #toObjectConsumer(Object, CallableFactory)}, this method returns a Predicate
     * that evaluates the callback's return value.</p>
     * 
     * <p>Uses CallableFactory interface instead of Context for engine-independent
     * dependency. Works with both GraalJS and Nashorn engines.</p>
     * 
     * @param obj the JS function to convert
     * @param factory the CallableFactory to use for wrapping
     * @return a Predicate<Object> that wraps the JS function
     * @throws IllegalArgumentException if factory is null or obj is not a JS function
     */
    public static Predicate<Object> toObjectPredicate(Object obj, CallableFactory factory) {
        // Validation is the same as in the consumer factories, so a null factory or a non-callable
        // obj fails before any adapter is built.
        if (factory == null) {
            throw new IllegalArgumentException("CallableFactory cannot be null");
        }
        // Single JS function
        if (factory.isCallable(obj)) {
            JsCallable jsCallable = factory.wrapDirect(obj);
            return new JsCallableObjectPredicate(jsCallable);
        }
        
        throw new IllegalArgumentException(
            "Object is not a callable JavaScript function: " + 
            (obj != null ? obj.getClass() : "null"));
    }
    
    /**
     * Adapter class for converting JsCallable to Function<Object, Object>.
     * 
     * <p>Typical use case: JavaScript callback function receiving a single row
     * and returning a modified value for mapping operations.
     * 
     * </p>
     */
    public static class JsCallableObjectMapper implements Function<Object, Object> {
        /**
         * The mapped value is whatever call returns, with no conversion in this class.
         */
        private final JsCallable jsFunction;
        
        public JsCallableObjectMapper(JsCallable jsFunction) {
            this.jsFunction = jsFunction;
        }
        
        @Override
        public Object apply(Object row) {
            // Defensive check: Validate function is still usable
            if (!jsFunction.isValid()) {
                // Validity is checked before each element, so a function that stops being valid
                // halts the whole mapping with an exception instead of producing null.
                throw new ScriptExecutionException("JavaScript function is no longer valid");
            }
            // Return the result of JsCallable.call() directly
            return jsFunction.call(row);
        }
    }
    
    /**
     * Converts a JS function to a Function<Object, Object>.
     * 
     * <p>Unlike {@link #toObjectConsumer(Object, CallableFactory)} and {@link #toObjectPredicate(Object, CallableFactory)}, this method returns a Function
     * that transforms the input row into a new object.</p>
     * 
     * <p>Uses CallableFactory interface instead of Context for engine-independent
     * dependency. Works with both GraalJS and Nashorn engines.</p>
     * 
     * @param obj the JS function to convert
     * @param factory the CallableFactory to use for wrapping
     * @return a Function<Object, Object> that wraps the JS function
     * @throws IllegalArgumentException if factory is null or obj is not a JS function
     */
    public static Function<Object, Object> toObjectMapper(Object obj, CallableFactory factory) {
        // The result type is Object, so callers must check it; a JS number, for example, may
        // arrive as Integer, Long or Double from the GraalJS wrapper.
        if (factory == null) {
            throw new IllegalArgumentException("CallableFactory cannot be null");
        }
        // Single JS function
        if (factory.isCallable(obj)) {
            JsCallable jsCallable = factory.wrapDirect(obj);
            return new JsCallableObjectMapper(jsCallable);
        }
        
        throw new IllegalArgumentException(
            "Object is not a callable JavaScript function: " + 
            (obj != null ? obj.getClass() : "null"));
    }
}
