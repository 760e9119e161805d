package kd.ai.mindstack.script.engine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.SystemMessage;
import kd.ai.mindstack.data.message.UserMessage;
import kd.ai.mindstack.script.callable.NashornCallableFactory;
import kd.ai.mindstack.script.exception.ScriptExecutionException;
import kd.ai.mindstack.script.export.ScriptBindingsExporter;
import kd.ai.mindstack.script.export.ScriptExportEntry;
import kd.ai.mindstack.script.export.ScriptExportRegistry;

import org.slf4j.LoggerFactory;

/**
 * Nashorn script engine implementation
 * <p>
 * Provides Nashorn-specific script execution with automatic Java API export.
 * Uses reflection to avoid hard dependency on Nashorn in Java 15+.
 * </p>
 * <p>
 * For Java 15+ runtime, use NashornScriptEngine with explicit dependency:
 * org.openjdk.nashorn:nashorn-core
 * </p>
 */
public class NashornScriptEngine extends AbstractScriptEngine {

    private static final String JDK_SCRIPT_OBJECT_MIRROR_CLASS = "jdk.nashorn.api.scripting.ScriptObjectMirror";
    private static final String STANDALONE_SCRIPT_OBJECT_MIRROR_CLASS = "org.openjdk.nashorn.api.scripting.ScriptObjectMirror";

    private ScriptEngine scriptEngine;
    private Bindings bindings;
    private NashornCallableFactory callableFactory;

    // ScriptObjectMirror reflection - detect class at runtime
    private static Class<?> clsScriptObjectMirror;
    private static Method isArrayMethod;
    private static Method valuesMethod;
    private static Method entrySetMethod;
    private static Method toMethod;
    private static Method callMethod;

    // Initialize ScriptObjectMirror class on class load
    static {
        // Try JDK built-in nashorn first, then standalone
        try {
            clsScriptObjectMirror = Class.forName(JDK_SCRIPT_OBJECT_MIRROR_CLASS);
            isArrayMethod = clsScriptObjectMirror.getMethod("isArray");
            valuesMethod = clsScriptObjectMirror.getMethod("values");
            entrySetMethod = clsScriptObjectMirror.getMethod("entrySet");
            toMethod = clsScriptObjectMirror.getMethod("to", Class.class);
            callMethod = clsScriptObjectMirror.getMethod("call", Object.class, Object[].class);
        } catch (Exception e) {
            try {
                clsScriptObjectMirror = Class.forName(STANDALONE_SCRIPT_OBJECT_MIRROR_CLASS);
                isArrayMethod = clsScriptObjectMirror.getMethod("isArray");
                valuesMethod = clsScriptObjectMirror.getMethod("values");
                entrySetMethod = clsScriptObjectMirror.getMethod("entrySet");
                toMethod = clsScriptObjectMirror.getMethod("to", Class.class);
                callMethod = clsScriptObjectMirror.getMethod("call", Object.class, Object[].class);
            } catch (Exception e2) {
                // Nashorn not available, will throw at runtime when used
                LoggerFactory.getLogger(NashornScriptEngine.class)
                        .info("Nashorn not available in current JVM");
            }
        }
    }

    public NashornScriptEngine() {
        super();
    }

    public NashornScriptEngine(ScriptConfig config) {
        super(config);
    }

    @Override
    protected void initEngine() {
        ScriptEngineManager manager = new ScriptEngineManager();
        this.scriptEngine = manager.getEngineByName("nashorn");

        if (scriptEngine == null) {
            throw new ScriptExecutionException(
                    "Nashorn engine not available. " +
                            "For Java 15+, add org.openjdk.nashorn:nashorn-core dependency "
                            +
                            "or use GraalJSScriptEngine instead.");
        }

        this.bindings = scriptEngine.getBindings(javax.script.ScriptContext.ENGINE_SCOPE);

        // Initialize Nashorn callable factory
        this.callableFactory = new NashornCallableFactory(scriptEngine);
        setCallableFactory(callableFactory);

        // Initialize default bindings (engine-specific)
        initBindings(bindings);

        // Expose callableFactory to JavaScript via bindings
        // NOTE: Do NOT use context_ prefix for callableFactory - it would create context_callableFactory variable
        bindings.put("__callableFactory", callableFactory);

        // Inject console object for JavaScript console.log() calls
        // Use a script-friendly wrapper object instead of a direct SLF4J Logger reference
        bindings.put("logger", new ScriptConsoleLogger(logger));
        try {
            scriptEngine.eval(CONSOLE_INIT_SCRIPT);
        } catch (ScriptException e) {
            logger.warn("Failed to initialize console object", e);
        }

        // Initialize context variables (prefix with context_)
        for (Map.Entry<String, Object> entry : getContext().entrySet()) {
            bindContext(entry.getKey(), entry.getValue());
        }

        // Configure output hooks (debug, etc.)
        if (getConfig().isEnableDebug()) {
            hookDebug(bindings);
        }

        // Evaluate and interpret preScript
        String preScript = getPreScript();
        if (preScript != null && !preScript.isEmpty()) {
            try {
                scriptEngine.eval(preScript);
            } catch (ScriptException e) {
                throw new ScriptExecutionException("Failed to initialize pre-script", e);
            }
        }
    }

    @Override
    protected void initBindings(Object bindingsObj) {
        if (!(bindingsObj instanceof Bindings)) {
            return;
        }

        Bindings nashornBindings = (Bindings) bindingsObj;

        // Export registered classes using wrapper mode
        for (ScriptExportEntry entry : ScriptExportRegistry.getAllExports()) {
            if (!entry.isAutoRegister()) {
                continue;
            }
            try {
                // Generate JavaScript wrapper for the export
                String wrapper = ScriptBindingsExporter.generateJavaScriptWrapper(entry);

                scriptEngine.eval(wrapper);
                logger.debug("Initialized {} namespace for Nashorn (wrapper)", entry.getNamespace());
            } catch (Exception e) {
                logger.warn("Failed to initialize bindings for {}: {}", entry.getNamespace(), e.getMessage(), e);
            }
        }

        // Expose Java collection classes and Prompt/Message classes to JavaScript
        // so users can use HashMap, ArrayList, LinkedHashMap, Prompt, UserMessage,
        // SystemMessage directly
        // Must expose BOTH the Java class AND JavaScript constructor functions
        nashornBindings.put("HashMap", HashMap.class);
        nashornBindings.put("ArrayList", ArrayList.class);
        nashornBindings.put("LinkedHashMap", LinkedHashMap.class);
        nashornBindings.put("Prompt", Prompt.class);
        nashornBindings.put("UserMessage", UserMessage.class);
        nashornBindings.put("SystemMessage", SystemMessage.class);
        nashornBindings.put("AIMessage", AIMessage.class);

        // Define JavaScript constructor functions that return Java instances
        try {
            scriptEngine.eval(
                    "var HashMapClass = Java.type('java.util.HashMap');" +
                            "function HashMap() { return new HashMapClass(); }");
            scriptEngine.eval(
                    "var ArrayListClass = Java.type('java.util.ArrayList');" +
                            "function ArrayList() { return new ArrayListClass(); }");
            scriptEngine.eval(
                    "var LinkedHashMapClass = Java.type('java.util.LinkedHashMap');" +
                            "function LinkedHashMap() { return new LinkedHashMapClass(); }");
            // Wrapper functions for UserMessage and SystemMessage
            // Usage: UserMessage('question') or SystemMessage('rule')
            scriptEngine.eval(
                    "var UserMessageClass = Java.type('kd.ai.mindstack.data.message.UserMessage');" +
                            "function UserMessage(text) { return new UserMessageClass(text); }");
            scriptEngine.eval(
                    "var SystemMessageClass = Java.type('kd.ai.mindstack.data.message.SystemMessage');" +
                            "function SystemMessage(text) { return new SystemMessageClass(text); }");
            // AIMessage function - wraps text in AIMessage
            // Usage: AIMessage('Hello')
            scriptEngine.eval(
                    "var AIMessageClass = Java.type('kd.ai.mindstack.data.message.AIMessage');" +
                            "function AIMessage(text) { return AIMessageClass.fromText(text); }");
            // Prompt function - constructor wrapper for creating Prompt instances
            // Usage: Prompt('template with {{variable}}')
            scriptEngine.eval(
                    "var PromptClass = Java.type('kd.ai.mindstack.agent.prompt.Prompt');" +
                            "function Prompt(template) { return new PromptClass(template); }");
        } catch (ScriptException e) {
            logger.warn("Failed to initialize JavaScript helper functions: " + e.getMessage(), e);
        }

        // Apply default bindings from configuration
        Map<String, Object> defaultBindings = getConfig().getDefaultBindings();
        if (defaultBindings != null) {
            for (Map.Entry<String, Object> entry : defaultBindings.entrySet()) {
                nashornBindings.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    protected Object executeScript(String script) {
        try {
            Object result = scriptEngine.eval(script);
            return unwrapJSObject(result);
        } catch (ScriptException e) {
            // Convert ScriptException to our ScriptExecutionException
            throw new ScriptExecutionException(
                    "Script execution failed: " + e.getMessage(),
                    script,
                    e.getLineNumber(),
                    e.getColumnNumber(),
                    e);
        }
    }

    @Override
    protected void bindContext(String name, Object value) {
        if (bindings != null) {
            bindings.put("context_" + name, value);
        }
    }

    @Override
    public Object unwrapJSObject(Object obj) {
        // Handle null
        if (obj == null) {
            return null;
        }

        // First, handle arrays - convert elements but DON'T change the array type
        // This preserves the Java type that the script explicitly created (e.g.,
        // new String[])
        if (obj instanceof Object[]) {
            Object[] originalArray = (Object[]) obj;
            for (int i = 0; i < originalArray.length; i++) {
                Object element = originalArray[i];
                Object result = unwrapJSObject(element);
                if (element != result) {
                    originalArray[i] = result;
                }
            }
            // Return the original array without type conversion
            return obj;
        }

        // Unwrap ScriptObjectMirror to Java collection via reflection
        if (clsScriptObjectMirror != null && clsScriptObjectMirror.isInstance(obj)) {
            try {
                Boolean isArray = (Boolean) isArrayMethod.invoke(obj);

                if (isArray) {
                    // Convert JS arrays to List<Object>
                    List<Object> result = new ArrayList<>(8);
                    Collection<?> values = (Collection<?>) valuesMethod.invoke(obj);

                    for (Object value : values) {
                        result.add(unwrapJSObject(value));
                    }
                    return result;
                }

                // For objects, convert to Map
                Map<String, Object> map = new LinkedHashMap<>();
                Set<?> entrySet = (Set<?>) entrySetMethod.invoke(obj);

                for (Object entry : entrySet) {
                    if (entry instanceof Map.Entry) {
                        Map.Entry<?, ?> e = (Map.Entry<?, ?>) entry;
                        map.put(e.getKey().toString(), unwrapJSObject(e.getValue()));
                    }
                }
                return map;
            } catch (Throwable e) {
                return obj;
            }
        }

        return obj;
    }

    @Override
    public Object executeFunction(Object function, Object... args) {
        // Type check to ensure the object is a Nashorn ScriptObjectMirror
        if (clsScriptObjectMirror != null && clsScriptObjectMirror.isInstance(function)) {
            try {
                // Invoke through the reflected ScriptObjectMirror.call(Object thiz, Object... args) method
                Object result = callMethod.invoke(function, null, args);
                return unwrapJSObject(result);
            } catch (Throwable t) {
                throw new ScriptExecutionException("Failed to execute JavaScript function: " + t.getMessage(), t);
            }
        }

        throw new ScriptExecutionException("Function must be a Nashorn ScriptObjectMirror");
    }

    @Override
    protected String getPreScript() {
        // No pre-script for Nashorn
        return "";
    }

    /**
     * Hook debug output (Nashorn specific)
     */
    private void hookDebug(Bindings bindings) {
        // Debug hook
        DebugHook debugHook = new DebugHook();
        bindings.put("__debugHook", debugHook);

        try {
            // Redirect debug to debug hook
            scriptEngine.eval("var debug = function() { return __debugHook.debugJS(arguments); };");
        } catch (ScriptException e) {
            logger.warn("Failed to initialize debug hook", e);
        }
    }

    /**
     * Debug hook for capturing script debug calls
     */
    public static class DebugHook {
        public Object debug(Object... args) {
            logger.info("DEBUG from script: {}", Arrays.toString(args));
            return null;
        }

        // Handle JavaScript 'arguments' object
        public Object debugJS(Object arguments) {
            if (clsScriptObjectMirror != null && clsScriptObjectMirror.isInstance(arguments)) {
                try {
                    Boolean isArray = (Boolean) isArrayMethod.invoke(arguments);
                    if (isArray) {
                        Object arrObj = toMethod.invoke(arguments, Object[].class);
                        if (arrObj instanceof Object[]) {
                            return debug((Object[]) arrObj);
                        }
                    }
                } catch (Throwable e) {
                    // Fall through to default handling
                }
            }

            // Fallback: treat as single Object
            if (arguments instanceof Object[]) {
                return debug((Object[]) arguments);
            }
            return debug(arguments);
        }
    }
}
