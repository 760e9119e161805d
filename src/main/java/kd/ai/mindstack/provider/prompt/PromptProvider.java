/*
 * Looks up a Prompt by resource name, with optional variables. The one-argument form passes a null
 * variable provider to the two-argument form.
 */
package kd.ai.mindstack.provider.prompt;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.agent.prompt.var.MapVarProvider;

public interface PromptProvider {

    @Nonnull
    default Prompt get(@Nonnull String resourceName) {
        return get(resourceName, null);
    }


    @Nonnull
    Prompt get(@Nonnull String resourceName, @Nullable MapVarProvider varProvider);
}
