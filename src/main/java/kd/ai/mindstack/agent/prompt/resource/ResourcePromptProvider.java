/*
 * Singleton PromptProvider that builds Prompts from template text loaded by resource name, with
 * the configured language passed to Resources.loadAlternative.
 */
package kd.ai.mindstack.agent.prompt.resource;

import javax.annotation.Nullable;

import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.agent.prompt.var.MapVarProvider;
import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.provider.prompt.PromptProvider;
import kd.ai.mindstack.utils.Resources;

import org.jetbrains.annotations.NotNull;

public final class ResourcePromptProvider implements PromptProvider {
    public static final ResourcePromptProvider INSTANCE = new ResourcePromptProvider();

    private ResourcePromptProvider() {
    }

    @NotNull
    @Override
    public Prompt get(@NotNull String resourceName, @Nullable MapVarProvider varProvider) {
        String template = Resources.loadAlternative(resourceName, DefaultConfiguration.get().language());
        // Without a provider, the Prompt gets its own empty HashMap-backed variables, so param
        // still works. Otherwise the caller's provider is shared, and param calls change it.
        return varProvider == null ? new Prompt(template) : new Prompt(template, varProvider);
    }
}
