package kd.ai.mindstack.script.engine;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.mindstack.script.EngineContext;
import kd.ai.mindstack.script.callable.CallableFactory;
import kd.ai.mindstack.script.security.ScriptSecurityScanner;
import kd.ai.mindstack.utils.Assert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for script engines.
 * <p>
 * Provides common functionality for both Nashorn and GraalJS engines:
 * <ul>
 *   <li>Script execution with security scanning</li>
 *   <li>Context management</li>
 *   <li>Lazy engine initialization</li>
 *   <li>Pre-script loading</li>
 * </ul>
 * </p>
 */
public abstract class AbstractScriptEngine {

    protected static final Logger logger = LoggerFactory.getLogger(AbstractScriptEngine.class);

    // ES6 init declaration pattern - const/let as whole words (not property names), or a string literal
    // or comment (group 1), matched first so that it is kept as it is
    private static final Pattern ES6_PATTERN =
            Pattern.compile("(([\"'`])(?:\\\\.|(?!\\2)[^\\\\\\n])*\\2|//[^\\n]*|/\\*[\\s\\S]*?\\*/)"
                    + "|(?<!\\.)\\b(?:const|let)\\b(?!\\s*:)");

    // Console object initialization script
    protected static final String CONSOLE_INIT_SCRIPT =
            "var console = {" +
            "  log: function(msg) { logger.info(String(msg)); }," +
            "  info: function(msg) { logger.info(String(msg)); }," +
            "  warn: function(msg) { logger.warn(String(msg)); }," +
            "  error: function(msg) { logger.error(String(msg)); }" +
            "};";

    protected Object engine;

    /**
     * Flag to indicate if engine has been initialized
     */
    protected volatile boolean engineInitialized = false;

    /**
     * Script context
     */
    private final Map<String, Object> context;

    /**
     * Engine configuration
     */
    private final ScriptConfig config;

    /**
     * CallableFactory instance
     */
    private CallableFactory callableFactory;

    /**
     * Constructor
     *
     * @param config engine configuration
     */
    protected AbstractScriptEngine(ScriptConfig config) {
        this.config = config != null ? config : ScriptConfig.DEFAULT;
        this.context = new LinkedHashMap<>();
    }

    /**
     * Constructor (uses default configuration)
     */
    protected AbstractScriptEngine() {
        this(ScriptConfig.DEFAULT);
    }

    /**
     * Execute script (with security scanning)
     * <p>
     * Lazy engine initialization: initialize only on first call.
     * </p>
     *
     * @param script script content
     * @return execution result
     */
    public Object execute(String script) {
        Assert.ensureNotNull(script, "script cannot be null");

        // Lazy initialization
        ensureInitEngine();

        // Security scan
        if (config.isEnableSecurity()) {
            ScriptSecurityScanner.validate(script);
        }

        // Preprocess
        String processedScript = preprocessScript(script);

        // Set CallableFactory to EngineContext
        EngineContext.setCallableFactory(callableFactory);
        try {
            // Execute
            return executeScript(processedScript);
        } finally {
            // Always cleanup ThreadLocal to prevent memory leaks
            EngineContext.clear();
        }
    }

    /**
     * Set context variable
     *
     * @param name variable name
     * @param value variable value
     */
    public void setContext(String name, Object value) {
        context.put(name, value);
        if (engineInitialized) {
            bindContext(name, value);
        }
    }

    /**
     * Get context variables (read-only view)
     *
     * @return unmodifiable context map
     */
    public Map<String, Object> getContext() {
        return Collections.unmodifiableMap(context);
    }

    /**
     * Get configuration
     *
     * @return engine configuration
     */
    public ScriptConfig getConfig() {
        return config;
    }

    /**
     * Initialize engine instance
     */
    protected abstract void initEngine();

    /**
     * Initialize bindings (export Java classes to script environment)
     */
    protected abstract void initBindings(Object bindings);

    /**
     * Execute script (actual execution logic)
     */
    protected abstract Object executeScript(String script);

    /**
     * Bind context variables to engine
     */
    protected abstract void bindContext(String name, Object value);

    /**
     * Unwrap JavaScript object to Java collection
     * <p>
     * For Nashorn: handles ScriptObjectMirror
     * For GraalJS: handles Value
     * </p>
     *
     * @param obj JavaScript object
     * @return unwrapped Java object
     */
    public abstract Object unwrapJSObject(Object obj);

    /**
     * Set CallableFactory instance
     * <p>
     * Subclasses should call this method during engine initialization.
     * The CallableFactory will be set to EngineContext before each script execution.
     * </p>
     */
    protected void setCallableFactory(CallableFactory callableFactory) {
        this.callableFactory = callableFactory;
    }

    /**
     * Ensure engine is initialized (thread-safe)
     */
    protected void ensureInitEngine() {
        if (!engineInitialized) {
            synchronized (this) {
                if (!engineInitialized) {
                    initEngine();
                    engineInitialized = true;
                }
            }
        }
    }

    /**
     * Preprocess script (convert ES6 syntax, wrap script)
     *
     * @param script original script
     * @return processed script
     */
    protected String preprocessScript(String script) {
        // Convert ES6 init declarations (const/let -> var) for compatibility
        String js = ES6_PATTERN.matcher(script)
                .replaceAll(m -> m.group(1) != null ? Matcher.quoteReplacement(m.group()) : "var");

        // Wrap script to provide function context
        return wrapScript(js);
    }

    /**
     * Wrap script (can be overridden by subclasses)
     *
     * @param script original script
     * @return wrapped script
     */
    protected String wrapScript(String script) {
        return "(function(){\n'use strict';\nfunction __ms_wrapper__(){\n" + script + "\n}\nreturn __ms_wrapper__();\n})();";
    }

    /**
     * Get the preScript (functions evaluated before user script)
     * Subclasses override this to provide engine-specific preScript
     *
     * @return the preScript string, or empty string if none
     */
    protected String getPreScript() {
        return "";
    }

    /**
     * Execute JavaScript function directly
     * <p>
     * Subclasses provide the engine-specific implementation.
     * </p>
     *
     * @param function JavaScript function object (engine-specific type)
     * @param args function arguments
     * @return execution result
     */
    @Deprecated
    public abstract Object executeFunction(Object function, Object... args);
}
