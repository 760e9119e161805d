/*
 * Wraps the MindStack LLM builder and the resulting LLM for script use. ScriptAgentBuilder
 * forwards each fluent setting straight to an AgentBuilder obtained at construction. It collects
 * only the tool names itself and registers them in one batch at build, and it captures the
 * thread's CallableFactory up front. ScriptAgent receives that captured factory, so every
 * ScriptAIMessage it returns can adapt script callbacks later, even after the engine context has
 * been cleared.
 */
package kd.ai.mindstack.script.bindings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.memory.Memory;
import kd.ai.mindstack.agent.memory.selector.MessageSelectors;
import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.script.EngineContext;
import kd.ai.mindstack.script.callable.CallableFactory;
import kd.ai.mindstack.script.export.ScriptMethodExport;

/**
 * Container class for Agent-related script bindings.
 * <p>
 * Holds ScriptAgent and ScriptAgentBuilder as static inner classes.
 */
public final class ScriptAgentSupport {

    private ScriptAgentSupport() {
        // Utility class - prevent instantiation
    }

    /**
     * Script-friendly builder for {@link ScriptAgent} instances.
     */
    public static final class ScriptAgentBuilder {

        private final AgentBuilder<LLM> builder;
        /**
         * Names accumulate across tools calls and are handed over only at build, so tools("a")
         * followed by tools("b") enables both.
         */
        private final List<String> toolNames = new ArrayList<>();
        private final CallableFactory callableFactory;

        public ScriptAgentBuilder() {
            this.builder = MindStack.llmBuilder();
            // Get CallableFactory from current engine context
            CallableFactory factory = EngineContext.getCallableFactory();
            // Failing here surfaces a missing engine context when the script creates the builder,
            // not at the first callback.
            if (factory == null) {
                throw new IllegalStateException("CallableFactory not available. Agent must be created within ScriptEngine context.");
            }
            this.callableFactory = factory;
        }

        @ScriptMethodExport
        public ScriptAgentBuilder model(String modelName) {
            builder.model(modelName);
            return this;
        }

        @ScriptMethodExport
        public ScriptAgentBuilder system(String message) {
            builder.system(message);
            return this;
        }

        @ScriptMethodExport
        public ScriptAgentBuilder user(String message) {
            builder.user(message);
            return this;
        }

        @ScriptMethodExport
        public ScriptAgentBuilder memoryId(long memoryId) {
            builder.memoryId(memoryId);
            return this;
        }

        @ScriptMethodExport
        public ScriptAgentBuilder sessionId(long sessionId) {
            builder.sessionId(sessionId);
            return this;
        }

        /**
         * Sets a message window memory with maximum message count.
         * <p>
         * Uses {@link MessageSelectors#recent(int)}
         * to keep only the most recent messages.
         *
         * @param maxMessages maximum number of messages to retain
         * @return this builder for chaining
         */
        @ScriptMethodExport
        public ScriptAgentBuilder messageWindowMemory(int maxMessages) {
            // maxMessages is passed to MessageSelectors.recent unchecked, so what zero or negative
            // values do is decided there.
            builder.memoryWindow(MessageSelectors.recent(maxMessages));
            return this;
        }

        /**
         * Enables tools for this agent.
         * <p>
         * The specified tool names are registered with the agent when it is built.
         *
         * @param toolNames the names of tools to enable
         * @return this builder for chaining
         */
        @ScriptMethodExport
        public ScriptAgentBuilder tools(String... toolNames) {
            // A null array from a script is ignored; duplicate names are kept as given.
            if (toolNames != null) {
                this.toolNames.addAll(Arrays.asList(toolNames));
            }
            return this;
        }

        @ScriptMethodExport
        public ScriptAgent build() {
            // Register tools if any were specified
            if (!toolNames.isEmpty()) {
                // Called only when at least one name was collected; every resolved tool is kept.
                builder.tools(toolNames, t -> true);
            }
            LLM llm = builder.build();
            // The agent shares this builder's captured factory, so messages it returns do not
            // depend on the thread's context.
            return new ScriptAgent(llm, callableFactory);
        }
    }

    /**
     * Script wrapper for Agent (LLM).
     * <p>
     * Provides script-friendly methods for chat operations and memory access.
     */
    public static final class ScriptAgent {

        private final LLM llm;
        private final CallableFactory callableFactory;

        public ScriptAgent(LLM llm, CallableFactory callableFactory) {
            // Neither argument is checked here; both are used as given by chat.
            this.llm = llm;
            this.callableFactory = callableFactory;
        }

        @ScriptMethodExport
        public ScriptAIMessage chat(Object message) {
            AIMessage result;
            // ScriptPrompt is tested before Prompt because the wrapper does not extend Prompt and
            // must be unwrapped first. Any other value, numbers included, is sent as its toString
            // text, and null becomes an empty string.
            if (message instanceof ScriptPrompt) {
                result = llm.generate(((ScriptPrompt) message).unwrap());
            } else if (message instanceof Prompt) {
                result = llm.generate((Prompt) message);
            } else {
                // Convert to string
                result = llm.generate(message != null ? message.toString() : "");
            }
            // The captured factory is passed explicitly, so the message does not read
            // EngineContext.
            return new ScriptAIMessage(result, callableFactory);
        }

        @ScriptMethodExport
        public Memory getMemory() {
            // The memory is fetched anew through AgentContext.of on every call rather than stored
            // in this wrapper.
            AgentContext context = AgentContext.of(llm);
            return context.getMemory();
        }
    }
}
