/*
 * Converts a GraalJS Value, recursively, into plain Java data. Checks run in a fixed order: null,
 * then primitives, then host List or Map, then arrays, then other host objects, then objects with
 * members. Host objects are tested before arrays and members, so a Java List or Map handed to the
 * script comes back as the same instance instead of a copy, and any other host object that is not
 * an array comes back as it is. Every stage rethrows IllegalStateException with the current
 * thread's name. An unreadable element or member becomes null and is logged. Values that match
 * none of the checks are returned unchanged.
 */
package kd.ai.mindstack.script.callable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.mindstack.observation.log.Logable;

import org.graalvm.polyglot.Value;

/**
 * GraalJS Value unwrapper
 * 
 * <p>Converts GraalJS Value objects to Java native types.</p>
 * 
 * <p><b>Supported type conversions:</b></p>
 * <ul>
 *   <li>JavaScript primitives (null, boolean, number, string) → Java primitives/null</li>
 *   <li>Host List/Map objects (directly or via an _internal member) → Original Java object</li>
 *   <li>JavaScript arrays → ArrayList</li>
 *   <li>JavaScript objects → LinkedHashMap</li>
 * </ul>
 * 
 * </p>
 */
public final class ValueUnwrapper implements Logable {

    private ValueUnwrapper() {
        // Utility class, prevent instantiation
    }

    /**
     * Unwraps GraalJS Value to Java native type.
     *
     * @param value GraalJS Value to unwrap
     * @return Java native type equivalent
     */
    public static Object unwrap(Value value) {
        // Nested arrays and objects recurse through doUnwrap once per element or member.
        return doUnwrap(value);
    }

    private static Object doUnwrap(Value value) {
        // Handle null/undefined
        if (value == null || value.isNull()) {
            // JS null and undefined both map to Java null, as does a null reference.
            return null;
        }
        
        // Handle primitives
        if (value.isBoolean()) {
            return value.asBoolean();
        }
        if (value.isNumber()) {
            // The narrowest type wins: 42 and 2.0 become Integer 42 and 2, 3000000000 becomes a
            // Long, and 1.5 stays a Double.
            if (value.fitsInInt()) {
                return value.asInt();
            }
            if (value.fitsInLong()) {
                return value.asLong();
            }
            return value.asDouble();
        }
        if (value.isString()) {
            return value.asString();
        }
        
        // Handle host object - try to extract original Java object
        Object hostResult = tryUnwrapHostObject(value);
        // Null here means no host List or Map was found, and the value is then handled as a JS
        // array or object.
        if (hostResult != null) {
            return hostResult;
        }
        
        // Handle arrays (JavaScript arrays)
        if (value.hasArrayElements()) {
            // Arrays are copied into a new list, so changes to the result do not reach the JS
            // array.
            return unwrapArray(value);
        }
        
        // Other host objects (a date, an agent's reply) come back as the Java object itself
        if (value.isHostObject()) {
            return value.asHostObject();
        }

        // Handle objects (JavaScript objects without _internal)
        if (value.hasMembers()) {
            return unwrapObject(value);
        }
        
        // Default: return Value as-is (for functions or other types)
        return value;
    }

    /**
     * Extracts Java object from host object wrapper.
     * 
     * <p>Supports two patterns:</p>
     * <ol>
     *   <li>Direct HostObject: value is directly a host object</li>
     *   <li>Wrapped host object: value has _internal member containing a host object</li>
     * </ol>
     *
     * @param value GraalJS Value that may contain host object
     * @return Original Java List or Map if found, null otherwise
     */
    public static Object tryUnwrapHostObject(Value value) {
        // Pattern 1: value is directly a host object
        if (value.isHostObject()) {
            try {
                // Host objects that are not a List or Map fall through to pattern 2; doUnwrap then
                // copies a host array and returns any other host object as it is.
                Object hostObj = value.asHostObject();
                // Only List and Map are returned as-is
                if (hostObj instanceof List || hostObj instanceof Map) {
                    return hostObj;
                }
            } catch (IllegalStateException e) {
                // GraalJS Context thread violation
                throw new IllegalStateException(
                    "GraalJS Context thread violation during HostObject access. " +
                    "Thread: " + Thread.currentThread().getName() + ". " +
                    "This indicates a serious concurrency bug.", e);
            } catch (UnsupportedOperationException e) {
                // Cannot cast to host object type - this is acceptable
                // Log at DEBUG level for troubleshooting
                logger.debug("Cannot unwrap as HostObject ({}): {}", 
                    e.getClass().getSimpleName(), e.getMessage());
            }
        }

        // Pattern 2: value has _internal member containing host object
        if (value.hasMembers()) {
            try {
                // A JS object such as {_internal: javaList} returns javaList itself, and the
                // wrapper's other members are dropped.
                Value internalValue = value.getMember("_internal");
                if (internalValue != null && internalValue.isHostObject()) {
                    Object internal = internalValue.asHostObject();
                    if (internal instanceof List || internal instanceof Map) {
                        return internal;
                    }
                }
            } catch (IllegalStateException e) {
                // GraalJS Context thread violation
                throw new IllegalStateException(
                    "GraalJS Context thread violation during _internal member access. " +
                    "Thread: " + Thread.currentThread().getName() + ". " +
                    "This indicates a serious concurrency bug.", e);
            } catch (UnsupportedOperationException e) {
                // Cannot access _internal member - this is acceptable as fallback
                // Log at DEBUG level for troubleshooting
                logger.debug("Cannot access _internal member ({}): {}", 
                    e.getClass().getSimpleName(), e.getMessage());
            }
        }

        return null;
    }

    private static List<Object> unwrapArray(Value value) {
        List<Object> list = new ArrayList<>();
        // The size is read once before the loop; the index is a long because getArraySize returns
        // a long.
        long size = value.getArraySize();
        for (long i = 0; i < size; i++) {
            try {
                list.add(doUnwrap(value.getArrayElement(i)));
            } catch (IllegalStateException e) {
                // GraalJS Context thread violation
                throw new IllegalStateException(
                    "GraalJS Context thread violation during array access. " +
                    "Thread: " + Thread.currentThread().getName() + ". " +
                    "This indicates a serious concurrency bug.", e);
            } catch (UnsupportedOperationException | IndexOutOfBoundsException e) {
                // Unreadable element becomes null; logged at WARN level
                logger.warn("[DATA_CORRUPTION] Array element at index {} converted to null due to {}: {}", 
                    i, e.getClass().getSimpleName(), e.getMessage());
                // Adding null keeps the result as long as the array, so later elements keep their
                // indexes: if element 1 of three fails, the result is [a, null, c].
                list.add(null);
            }
        }
        return list;
    }

    private static Map<String, Object> unwrapObject(Value value) {
        // LinkedHashMap keeps members in the order that getMemberKeys returned them.
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : value.getMemberKeys()) {
            try {
                Value member = value.getMember(key);
                // Function members are skipped
                if (member != null && !member.canExecute()) {
                    // Executable members are left out entirely, so {a: 1, f: function(){}} becomes
                    // {a=1} with no f key rather than f=null.
                    map.put(key, doUnwrap(member));
                }
            } catch (IllegalStateException e) {
                // GraalJS Context thread violation
                throw new IllegalStateException(
                    "GraalJS Context thread violation during object member access. " +
                    "Thread: " + Thread.currentThread().getName() + ". " +
                    "This indicates a serious concurrency bug.", e);
            } catch (UnsupportedOperationException e) {
                // Unreadable member becomes null; logged at WARN level
                logger.warn("[DATA_CORRUPTION] Object member '{}' converted to null due to {}: {}", 
                    key, e.getClass().getSimpleName(), e.getMessage());
                // Unlike a skipped function, an unreadable member keeps its key, with a null
                // value.
                map.put(key, null);
            }
        }
        return map;
    }
}
