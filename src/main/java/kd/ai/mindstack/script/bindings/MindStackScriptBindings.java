/*
 * Gives scripts agent creation under the MindStack namespace. An agent is made either through a
 * fluent ScriptAgentBuilder or in one call from a config map whose entries are copied onto such a
 * builder and built. Both paths construct ScriptAgentBuilder, which reads the CallableFactory that
 * EngineContext holds for the calling thread. They therefore work only while the engine has set
 * that factory on the same thread. currentThreadName reports the thread a script runs on.
 */
package kd.ai.mindstack.script.bindings;

import java.util.Map;

import kd.ai.mindstack.script.export.ScriptExport;
import kd.ai.mindstack.script.export.ScriptMethodExport;

/**
 * ScriptBindings for MindStack AI capabilities.
 * <p>
 * This class provides static methods for creating and configuring AI agents
 * within the script engine context.
 * <p>
 * Usage in TypeScript:
 * <pre>
 * const agent = MindStack.agent()
 *   .model("qwen-plus")
 *   .system("You are helpful")
 *   .build();
 * const response = agent.chat("Hello");
 * </pre>
 */
@ScriptExport(namespace = "MindStack")
public class MindStackScriptBindings {

    /**
     * Creates an AgentBuilder for fluent agent configuration.
     * <p>
     * This method automatically retrieves the CallableFactory from the current
     * engine context, so you don't need to pass it manually.
     * Requires that the ScriptEngine is properly initialized.
     *
     * @return a new ScriptAgentBuilder
     * @throws IllegalStateException if CallableFactory is not available in the current context
     */
    @ScriptMethodExport
    public static ScriptAgentSupport.ScriptAgentBuilder agent() {
        // Each call makes an independent builder; builders share nothing except the thread's
        // factory.
        return new ScriptAgentSupport.ScriptAgentBuilder();
    }

    /**
     * Creates an Agent directly from configuration object.
     * <p>
     * This method automatically retrieves the CallableFactory from the current
     * engine context, so you don't need to pass it manually.
     * Requires that the ScriptEngine is properly initialized.
     * <p>
     * Supported config properties:
     * <ul>
     *   <li>model (string) - LLM model name</li>
     *   <li>system (string) - System prompt</li>
     *   <li>user (string) - Initial user message</li>
     *   <li>memoryId (number) - Memory ID</li>
     *   <li>sessionId (number) - Agent session ID</li>
     * </ul>
     *
     * @param config the agent configuration map
     * @return a ScriptAgent instance
     * @throws IllegalStateException if CallableFactory is not available in the current context
     */
    @ScriptMethodExport
    public static ScriptAgentSupport.ScriptAgent agent(Map<String, Object> config) {
        // The builder is created before the config is read, so even a null config fails when no
        // factory is set on this thread.
        ScriptAgentSupport.ScriptAgentBuilder builder = new ScriptAgentSupport.ScriptAgentBuilder();

        if (config != null) {
            // Values are cast, not converted. A non-string model, system or user entry throws
            // ClassCastException, while a missing key or null value leaves the builder's default.
            String model = (String) config.get("model");
            if (model != null) {
                builder.model(model);
            }

            String system = (String) config.get("system");
            if (system != null) {
                builder.system(system);
            }

            String user = (String) config.get("user");
            if (user != null) {
                builder.user(user);
            }

            Object memoryId = config.get("memoryId");
            // Any Number subtype is accepted, whichever boxed type the engine hands over.
            // longValue truncates, so 12.9 becomes 12, and a value that is not a number is
            // silently ignored.
            if (memoryId instanceof Number) {
                builder.memoryId(((Number) memoryId).longValue());
            }

            Object sessionId = config.get("sessionId");
            if (sessionId instanceof Number) {
                builder.sessionId(((Number) sessionId).longValue());
            }
        }

        // A null or empty config still builds an agent from the builder's defaults.
        return builder.build();
    }

    /**
     * Get the current thread name for debugging purposes.
     *
     * @return the current thread name
     */
    @ScriptMethodExport
    public static String currentThreadName() {
        return Thread.currentThread().getName();
    }
}
