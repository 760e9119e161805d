/*
 * Carries named values between a tool call and its action, either as a map of arguments or as a
 * single result. fromArguments builds it from parallel name and value arrays, and fromResult wraps
 * a method's return value. The returnType captured at construction later drives toReturn. Values
 * leave through toArguments or toReturn, which pass each value to LLMConverter to convert it to
 * the target type.
 */
package kd.ai.mindstack.agent.tool.action;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.output.convert.LLMConverter;
import kd.ai.mindstack.data.message.AbstractAIMessage;
import kd.ai.mindstack.observation.log.Logable;
import kd.ai.mindstack.utils.Assert;
import kd.ai.mindstack.utils.JsonUtil;

public final class InvokeData implements Logable {

    /**
     * Key used for a lone value when the map does not already hold exactly one entry.
     */
    private static final String SINGLE_VALUE_KEY = "__INPUT__";

    public static InvokeData fromArguments(String[] argumentNames, Object[] argumentValues, Class<?> returnType) {
        // A null values array is allowed, and every name is then stored with a null value.
        if (argumentValues != null && argumentNames.length != argumentValues.length) {
            throw new IllegalArgumentException("The number of argument names and values does not match(Names: "
                    + Arrays.toString(argumentNames) + ", Values:" + Arrays.toString(argumentValues) + ").");
        }
        InvokeData invokeData = new InvokeData(returnType);
        int i = 0;
        for (String name : argumentNames) {
            invokeData.put(name, argumentValues == null ? null : argumentValues[i++]);
        }
        return invokeData;
    }

    public static InvokeData fromResult(Object result, Class<?> returnType) {
        // An InvokeData returned by the method is passed through unchanged, so its own returnType
        // wins over the one given here.
        if (result instanceof InvokeData) {
            return (InvokeData) result;
        }
        InvokeData invokeData = new InvokeData(returnType);
        // The new map is empty, so the result is stored under SINGLE_VALUE_KEY.
        invokeData.singleValue(result);
        return invokeData;
    }

    private final Map<String, Object> dataWrapper = new HashMap<String, Object>();
    private final Class<?> returnType;

    private InvokeData(Class<?> returnType) {
        this.returnType = returnType;
    }

    public void put(String key, Object value) {
        this.dataWrapper.put(key, value);
    }
    public void putAll(Map<String, Object> map) {
        this.dataWrapper.putAll(map);
    }
    public Object get(String key) {
        return this.dataWrapper.get(key);
    }

    public Map<String, Object> getAll() {
        return Collections.unmodifiableMap(this.dataWrapper);
    }

    public boolean isSingleValue() {
        // Exactly one entry counts as a single value, whatever its key. An empty map does not
        // count.
        return this.dataWrapper.size() == 1;
    }
    public void singleValue(Object obj) {
        // With one entry, its key is reused and its value is overwritten. Otherwise the value is
        // added under SINGLE_VALUE_KEY, so an empty map ends up as {__INPUT__: obj}.
        if (isSingleValue()) {
            put(dataWrapper.keySet().iterator().next(), obj);
        } else {
            put(SINGLE_VALUE_KEY, obj);
        }
    }

    public Object singleValue() {
        // Returns the first value in HashMap iteration order. On an empty map the iterator throws
        // NoSuchElementException.
        return this.dataWrapper.values().iterator().next();
    }

    public Class<?> returnType() {
        return this.returnType;
    }

    @Override
    public String toString() {
        // A single value is printed directly, and several entries are printed as a JSON object.
        return isSingleValue() ? String.valueOf(singleValue()) : JsonUtil.toJSONString(dataWrapper);
    }

    /**
     * Binds by position: each parameter name is looked up in the map and converted to the type at
     * the same index. A name missing from the map gives the converter null.
     */
    public Object[] toArguments(String[] parameterNames, Class<?>[] parameterTypes, AgentContext context) {
        if (parameterNames.length != parameterTypes.length) {
            throw new IllegalArgumentException("The number of argument names and values does not match(Names: "
                    + Arrays.toString(parameterNames) + ", Values:" + Arrays.toString(parameterTypes) + ").");
        }
        Object[] ret = new Object[parameterNames.length];
        for (int i = 0; i < parameterNames.length; ++i) {
            ret[i] = LLMConverter.convert(get(parameterNames[i]), parameterTypes[i], context);
        }
        return ret;
    }

    /**
     * Follows the same single-value and whole-map rules as toReturn.
     */
    public <T> T toArgument(Class<T> parameterType, AgentContext context) {
        return toReturn(parameterType, context);
    }

    @SuppressWarnings("unchecked")
    public <T> T toReturn(AgentContext context) {
        // Needs the returnType from construction, which callers of fromArguments or fromResult may
        // have passed as null.
        Assert.notNull(this.returnType, "returnType cannot be null");
        return toReturn((Class<T>) this.returnType, context);
    }
    public <T> T toReturn(Class<T> returnType, AgentContext context) {
        // A lone entry is converted by itself. Otherwise the whole map goes to the converter.
        if (isSingleValue()) {
            // For void targets the value is dropped and null is returned. If the value is an
            // AbstractAIMessage, consume() is called on it first.
            if (returnType == Void.TYPE || returnType == Void.class) {
                Object obj = singleValue();
                if (obj instanceof AbstractAIMessage) {
                    ((AbstractAIMessage) obj).consume();
                }
                return null;
            }
            return LLMConverter.convert(singleValue(), returnType, context);
        }
        return LLMConverter.convert(dataWrapper, returnType, context);
    }
}
