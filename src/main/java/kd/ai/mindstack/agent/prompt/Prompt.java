/*
 * Holds a text template with {{name}} placeholders and the variables that fill them, and renders
 * it into chat messages. When a resource name is set, render(AgentContext) first swaps in the
 * template from the context's prompt provider. It then combines local variables with the context's
 * variables and substitutes each placeholder through VarProvider.getByExpression. Unresolved
 * placeholders stay in the output. The variable provider is held by reference, so param calls
 * affect every Prompt sharing it.
 */
package kd.ai.mindstack.agent.prompt;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.prompt.resource.ResourcePromptProvider;
import kd.ai.mindstack.agent.prompt.var.MapVarProvider;
import kd.ai.mindstack.agent.prompt.var.MixedVarProvider;
import kd.ai.mindstack.agent.prompt.var.VarProvider;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.SystemMessage;
import kd.ai.mindstack.data.message.UserMessage;
import kd.ai.mindstack.exception.GetVarExpressionException;
import kd.ai.mindstack.model.chat.ChatOptions;
import kd.ai.mindstack.utils.Assert;
import kd.ai.mindstack.utils.Maps;
import kd.ai.mindstack.utils.ObjectUtil;
import kd.ai.mindstack.utils.StringUtil;

@SuppressWarnings({"unused", "SameParameterValue"})
public final class Prompt {
    public static Prompt load(String resourcePath) {
        return ResourcePromptProvider.INSTANCE.get(resourcePath);
    }

    public static Prompt load(String resourcePath, MapVarProvider varProvider) {
        return ResourcePromptProvider.INSTANCE.get(resourcePath, varProvider);
    }

    public static Prompt load(String relClazzPath, Class<?> clazz) {
        return load(relClazzPath, clazz, null);
    }

    // Resolves the path relative to the class's package: package a.b with "p.txt" becomes
    // "/a/b/p.txt".
    public static Prompt load(String relClazzPath, Class<?> clazz, MapVarProvider varProvider) {
        return ResourcePromptProvider.INSTANCE.get('/' + clazz.getPackage().getName().replace('.', '/') + '/' + relClazzPath, varProvider);
    }

    public static Prompt of(String template, Map<String, Object> map) {
        return new Prompt(template, new MapVarProvider(map));
    }

    public static Prompt of(String template, Object... kvs) {
        return new Prompt(template, new MapVarProvider(Maps.of(kvs)));
    }

    private final String template;
    // False until fetchResource has run for this instance; volatile so a flag set by one thread is
    // seen by others.
    private volatile boolean resourceFetched = false;
    private final MapVarProvider varProvider;
    // Optional resource name; when non-empty, render(AgentContext) replaces the template with the
    // one the context's prompt provider returns.
    private final String resource;
    private final ChatOptions modelOptions;

    public Prompt(String template) {
        this(template, new HashMap<>());
    }

    public Prompt(String template, Map<String, Object> varMap) {
        this(template, new MapVarProvider(varMap));
    }


    public Prompt(String template, MapVarProvider varProvider) {
        this(template, varProvider, null, null);
    }

    // The variable provider is required and stored as given, not copied.
    public Prompt(String template, MapVarProvider varProvider, String resource, ChatOptions modelOptions) {
        Assert.ensureNotNull(varProvider, "var provider cannot be null");
        this.template = template;
        this.varProvider = varProvider;
        this.resource = resource;
        this.modelOptions = modelOptions;
    }

    // Writes into the shared provider, overwriting an existing key, and returns this for chaining.
    public Prompt param(String key, Object value) {
        varProvider.set(key, value);
        return this;
    }

    @JsonIgnore
    public MapVarProvider getVarProvider() {
        return varProvider;
    }

    public String getTemplate() {
        return template;
    }


    public String getResource() {
        return resource;
    }

    @JsonIgnore
    public ChatOptions getModelOptions() {
        return modelOptions;
    }

    // Always returns a Prompt whose flag is set. With a resource, it builds a new Prompt from the
    // resource's template, keeping this instance's variables and resource name; this instance's
    // own flag stays false, so each render through it loads the resource again. Without a
    // resource, it only marks this instance.
    private Prompt fetchResource(AgentContext context) {
        if (!resourceFetched && !StringUtil.isEmpty(resource)) {
            Prompt resPrompt = context.getPromptProvider().get(resource);
            // Starts from a copy of the local options. When the resource has options too, the
            // result is copyAndMerge called on the resource's options with that copy; when only
            // one side has options, that side is used.
            ChatOptions options = modelOptions == null ? null : modelOptions.copy();

            if (resPrompt.getModelOptions() != null) {
                options = options == null ? resPrompt.getModelOptions()
                        : resPrompt.getModelOptions().copyAndMerge(options);
            }

            Prompt ret = new Prompt(resPrompt.template, varProvider, resource, options);
            ret.resourceFetched = true;
            return ret;
        }

        resourceFetched = true;
        return this;
    }

    // The resolved Prompt already has its flag set, so this recursion stops after one level.
    public String render(AgentContext context) {
        if (!resourceFetched) {
            return fetchResource(context).render(context);
        }

        VarProvider contextProvider = context.getContextVariables();

        VarProvider currentVarProvider;
        if (contextProvider == null) {
            currentVarProvider = varProvider == null ? MapVarProvider.EMPTY : varProvider;
        } else {
            // Local variables come first, so on a key clash they win over context variables, since
            // MixedVarProvider answers from the first provider holding the key.
            currentVarProvider = varProvider == null ? contextProvider : new MixedVarProvider(varProvider, contextProvider);
        }
        // With no variables anywhere and no "{{" in the text, nothing can be substituted, so the
        // template is returned untouched.
        if (currentVarProvider.isEmpty() && !template.contains("{{")) {
            return template;
        }

        return render(currentVarProvider);
    }


    @Deprecated
    public String reader(AgentContext context) {
        return render(context);
    }

    @Deprecated
    public String reader() {
        return render();
    }

    @Deprecated
    public String reader(VarProvider currentVarProvider) {
        return render(currentVarProvider);
    }

    /**
     * read with localVarProvider(this)
     *
     * @return parsed content
     */
    public String render() {
        // Uses only this Prompt's own variables, with no resource resolution and no context
        // variables.
        return render(varProvider);
    }


    /**
     * 替换 template 占位符
     *
     * @param currentVarProvider currentVarProvider
     * @return parsed content
     */
    public String render(VarProvider currentVarProvider) {
        // Single left-to-right scan: "{{" opens a name, and "}}" closes it only while a name is
        // open. Every other character goes either to the output or into the name buffer.
        StringBuilder sb = new StringBuilder(template.length() + 128);
        char[] chs = template.toCharArray();

        int N = chs.length;

        boolean varBegan = false;
        StringBuilder varName = new StringBuilder(32);

        for (int i = 0; i < N; i++) {
            char ch = chs[i];
            // A "{{" met inside an open name restarts it and discards what was collected, so
            // "{{a{{b}}" looks up b.
            if (ch == '{' && (i + 1) < N && chs[i + 1] == '{') {
                varBegan = true;
                varName.setLength(0);
                i++;
            } else if (varBegan && ch == '}' && (i + 1) < N && chs[i + 1] == '}') {
                varBegan = false;
                if (varName.length() > 0) {

                    String name = varName.toString();
                    String defaultValue = null;
                    // Text after the first '=' is the default. Both parts are trimmed only in this
                    // case, so "{{ a = 1 }}" looks up "a" with default "1", while "{{ a }}" looks
                    // up " a ".
                    int p = name.indexOf('=');
                    if (p != -1) {
                        defaultValue = name.substring(p + 1).trim();
                        name = name.substring(0, p).trim();
                    }

                    try {
                        Object value = ObjectUtil.getOrDefault(currentVarProvider.getByExpression(name), defaultValue);
                        // When neither the lookup nor the default yields a value, the placeholder
                        // is written back, so unknown variables survive rendering.
                        if (value == null) {
                            value = "{{" + name + "}}";
                        }

                        sb.append(value);
                    } catch (GetVarExpressionException ignored) {
                        if (defaultValue != null) {
                            sb.append(defaultValue);
                        } else {
                            sb.append("{{").append(varName).append("}}");
                        }
                    }

                    varName.setLength(0);
                } else {
                    sb.append("}}");
                }
                i++;
            } else if (varBegan) {
                varName.append(ch);
            } else {
                sb.append(ch);
            }
        }
        // 未闭合的 "{{" 原样保留
        if (varBegan) {
            sb.append("{{").append(varName);
        }
        return sb.toString();
    }

    // Each message factory renders with the context, so resource resolution and context variables
    // apply.
    public SystemMessage toSystemMessage(AgentContext context) {
        return new SystemMessage(render(context));
    }

    public UserMessage toUserMessage(AgentContext context) {
        return new UserMessage(render(context));
    }

    public AIMessage toAssistantMessage(AgentContext context) {
        return AIMessage.fromText(render(context));
    }

    @Override
    public String toString() {
        return "Prompt{" +
                "template='" + template + '\'' +
                ", varProvider=" + varProvider +
                '}';
    }
}
