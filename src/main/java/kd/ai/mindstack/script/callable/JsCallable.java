package kd.ai.mindstack.script.callable;

/**
 * Unified abstraction for JavaScript callable functions.
 * 
 * <p>This interface provides a unified abstraction for calling JavaScript
 * functions, unifying GraalJS Value.execute() and Nashorn ScriptObjectMirror.call()
 * into a consistent Java interface.
 * 
 * </p>
 */
public interface JsCallable {
    
    /**
     * Calls the JavaScript function with the specified arguments.
     * 
     * @param args Arguments to pass to the JavaScript function
     * @return Return value from JavaScript function (may be null for void functions)
     */
    Object call(Object... args);
    
    /**
     * Checks whether the underlying JavaScript function is still valid and callable.
     * 
     * @return true if the function can still be called, false otherwise
     */
    boolean isValid();
}
