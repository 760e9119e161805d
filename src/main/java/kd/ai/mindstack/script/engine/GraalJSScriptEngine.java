package kd.ai.mindstack.script.engine;

import java.util.Map;

import kd.ai.mindstack.script.EngineContext;
import kd.ai.mindstack.script.callable.GraalCallableFactory;
import kd.ai.mindstack.script.callable.ValueUnwrapper;
import kd.ai.mindstack.script.exception.ScriptExecutionException;
import kd.ai.mindstack.script.pool.GraalJSContextPool;
import kd.ai.mindstack.script.pool.PoolConfig;
import kd.ai.mindstack.script.security.ScriptSecurityScanner;

import org.graalvm.polyglot.Value;

/**
 * GraalJS script engine implementation
 * <p>
 * Executes scripts on contexts taken from a shared context pool.
 * Preset variables are reset before each use.
 * </p>
 */
public class GraalJSScriptEngine extends AbstractScriptEngine {

    public GraalJSScriptEngine() {
        super();
    }

    public GraalJSScriptEngine(ScriptConfig config) {
        super(config);
    }

    /**
     * Execute script using context pool.
     * <p>
     * Overrides base execute() to use GraalJS-specific pooling logic.
     * </p>
     *
     * @param script script content
     * @return execution result
     */
    @Override
    public Object execute(String script) {
        // Ensure pool is initialized
        ensureInitEngine();

        // Security scan
        if (getConfig().isEnableSecurity()) {
            ScriptSecurityScanner.validate(script);
        }

        // Wrap only: GraalJS runs const/let as they are, so they are not turned into var
        String processedScript = wrapScript(script);

        // Execute with pool
        return executeWithPool(processedScript);
    }

    /**
     * Execute script using pooled context.
     * <p>
     * This method:
     * <ul>
     *   <li>Runs the script on a context from the pool</li>
     *   <li>Creates GraalCallableFactory for the context</li>
     *   <li>Resets preset variables of the context</li>
     *   <li>Binds globals (both default and context variables)</li>
     *   <li>Executes the script and unwraps the result</li>
     * </ul>
     * </p>
     */
    private Object executeWithPool(String processedScript) {
        GraalJSContextPool pool = GraalJSContextPool.getInstance();

        try {
            return pool.submitWithContext((context, bindings) -> {
                // Create GraalCallableFactory for this context
                GraalCallableFactory factory = pool.createCallableFactory(context);
                EngineContext.setCallableFactory(factory);

                try {
                    // 1. Reset context to a clean state
                    pool.resetPresetVariables(context);

                    // 2. Bind default bindings from config
                    applyDefaultBindings(bindings);

                    // 3. Bind context variables (prefix with context_)
                    applyContextVariables(bindings);

                    // 4. Execute the script
                    Value resultValue = context.eval("js", processedScript);

                    // 5. Unwrap and return
                    return unwrapJSObject(resultValue);

                } finally {
                    // Always clear ThreadLocal
                    EngineContext.clear();
                }
            }, getConfig().getPoolMaxWaitMillis());

        } catch (Exception e) {
            // Unwrap and re-throw as ScriptExecutionException
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new ScriptExecutionException("Script execution failed", cause);
        }
    }

    /**
     * Apply default bindings from configuration to context.
     *
     * @param bindings the context's bindings
     */
    void applyDefaultBindings(Value bindings) {
        Map<String, Object> defaultBindings = getConfig().getDefaultBindings();
        if (defaultBindings == null) {
            return;
        }

        for (Map.Entry<String, Object> entry : defaultBindings.entrySet()) {
            bindings.putMember(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Apply context variables to context bindings.
     * <p>
     * Context variables are prefixed with "context_" to avoid conflicts
     * with default bindings.
     * </p>
     *
     * @param bindings the context's bindings
     */
    void applyContextVariables(Value bindings) {
        for (Map.Entry<String, Object> entry : getContext().entrySet()) {
            bindings.putMember("context_" + entry.getKey(), entry.getValue());
        }
    }

    @Override
    protected void initEngine() {
        // Initialize context pool
        GraalJSContextPool pool = GraalJSContextPool.getInstance();
        PoolConfig poolConfig = PoolConfig.builder()
                .poolSize(getConfig().getContextPoolSize())
                .maxWaitMillis(getConfig().getPoolMaxWaitMillis())
                .build();
        pool.initialize(poolConfig, getConfig());
    }

    @Override
    protected void initBindings(Object bindingsObj) {
        // Bindings are applied per execution in executeWithPool()
    }

    @Override
    protected Object executeScript(String script) {
        // Not used in pooling mode
        throw new UnsupportedOperationException(
                "executeScript() should not be called in pooling mode. Use execute() instead.");
    }

    @Override
    protected void bindContext(String name, Object value) {
        // Context variables are bound during execution in executeWithPool()
    }

    @Override
    public Object unwrapJSObject(Object obj) {
        // GraalJS Value objects need to be converted to Java collections
        if (!(obj instanceof Value)) {
            return obj;
        }

        Value value = (Value) obj;

        // Handle null
        if (value.isNull()) {
            return null;
        }

        // Use ValueUnwrapper to convert to Java object
        return ValueUnwrapper.unwrap(value);
    }

    @Override
    public Object executeFunction(Object function, Object... args) {
        // Type check to ensure the object is a GraalJS Value object
        if (!(function instanceof Value)) {
            logger.warn("Function is not a GraalJS Value, type: {}",
                    function != null ? function.getClass() : "null");
            throw new ScriptExecutionException(
                    "Function must be a GraalJS Value object, got: "
                    + (function != null ? function.getClass().getName() : "null"));
        }

        Value funcValue = (Value) function;

        // Check whether the object is a callable function
        if (!funcValue.canExecute()) {
            throw new ScriptExecutionException("Object is not executable");
        }

        // Execute the function and unwrap the result to a Java object
        try {
            Value result = funcValue.execute(args);
            return unwrapJSObject(result);
        } catch (Exception e) {
            // Fall back to the cause's message, then to the exception string
            String errorMessage = e.getMessage();
            if (errorMessage == null && e.getCause() != null) {
                errorMessage = e.getCause().getMessage();
            }
            if (errorMessage == null) {
                errorMessage = e.toString();
            }
            throw new ScriptExecutionException(
                    "Failed to execute JavaScript function: " + errorMessage, e);
        }
    }
}
