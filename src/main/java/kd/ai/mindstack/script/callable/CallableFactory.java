package kd.ai.mindstack.script.callable;

import kd.ai.mindstack.script.export.ScriptMethodExport;

/**
 * Factory interface for wrapping JavaScript functions into JsCallable.
 * 
 * <p>This interface abstracts JavaScript function wrapping to support multiple
 * JavaScript engines (GraalJS, Nashorn) through a unified API.
 * 
 * <p>Design principles:
 * <ul>
 *   <li>Eliminates engine-specific if-else checks in wrapping code</li>
 *   <li>Encapsulates all engine-specific wrapping logic in implementations</li>
 *   <li>Provides unified API for all engine types</li>
 * </ul>
 * 
 * </p>
 */
public interface CallableFactory {
    
    /**
     * Checks whether an object is a callable JavaScript function.
     * 
     * <p>This method is used to determine whether an object is a JavaScript function
     * before attempting to wrap it.</p>
     * 
     * <p><b>Return value:</b></p>
     * <ul>
     *   <li><b>true</b>: Object is a callable JavaScript function or a JsCallable and can be wrapped</li>
     *   <li><b>false</b>: Object is not callable (e.g., null or a non-function value)</li>
     * </ul>
     * 
     * @param obj Object to check (can be null, Value, or engine-specific type)
     * @return true if object is callable, false otherwise
     */
    @ScriptMethodExport
    boolean isCallable(Object obj);
    
    /**
     * Wraps a single JavaScript function directly into JsCallable.
     * 
     * <p>If the object already is a JsCallable, it is returned as-is.</p>
     * 
     * <p><b>Exception Handling:</b></p>
     * <p>If the function cannot be wrapped (e.g., it's not actually a function), an
     * IllegalArgumentException will be thrown. The caller should check
     * isCallable() before calling this method, or catch the exception if the object type
     * is uncertain.</p>
     * 
     * @param jsFunction JavaScript function to wrap (can be Value or engine-specific type)
     * @return JsCallable instance wrapping the function
     * @throws IllegalArgumentException if jsFunction is not a callable function
     */
    JsCallable wrapDirect(Object jsFunction);
}
