/*
 * Lets scripts fill and render a Prompt template. param forwards to the wrapped Prompt and returns
 * the wrapper for chaining, while render and toString produce the filled text. unwrap hands the
 * same Prompt to Java code such as ScriptAgent.chat.
 */
package kd.ai.mindstack.script.bindings;

import java.util.Objects;

import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.script.export.ScriptMethodExport;

/**
 * Script wrapper for {@link Prompt} objects.
 * <p>
 * This wrapper provides native JavaScript methods for accessing prompt
 * content with proper method export.
 */
public class ScriptPrompt implements Unwrappable<Prompt> {

    private final Prompt prompt;

    public ScriptPrompt(Prompt prompt) {
        this.prompt = Objects.requireNonNull(prompt, "Prompt cannot be null");
    }

    /**
     * Add a parameter to the prompt template.
     *
     * @param key   the parameter key
     * @param value the parameter value
     * @return this ScriptPrompt for chaining
     */
    @ScriptMethodExport
    public ScriptPrompt param(String key, Object value) {
        // Parameters build up on the wrapped Prompt itself, so they are visible to anyone holding
        // it through unwrap.
        prompt.param(key, value);
        return this;
    }

    /**
     * Get the template text.
     *
     * @return the template text
     */
    @ScriptMethodExport
    public String getTemplate() {
        return prompt.getTemplate();
    }

    /**
     * Render the prompt with all parameters.
     *
     * @return the rendered text
     */
    @ScriptMethodExport
    public String render() {
        return prompt.render();
    }

    @Override
    @ScriptMethodExport
    public Prompt unwrap() {
        return prompt;
    }

    @Override
    public String toString() {
        // Renders afresh on every call, so the result reflects parameters added since the previous
        // call.
        return prompt.render();
    }
}
