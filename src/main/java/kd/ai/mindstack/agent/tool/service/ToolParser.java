/*
 * Turns annotated Java methods into tool specs and callable tool objects, and supplies the
 * parameter names MethodAction uses to bind arguments. Specs and tool objects are cached per
 * method, so later lookups reuse the first result. getOrParseToolObject builds on
 * getOrParseToolSpec and, when no instance is given, on getOrCreateAgentInstance. That method
 * returns the context's agent, a cached instance, or a newly made instance or proxy. The static
 * helpers build Tool or Agent annotations from a method's signature at runtime.
 */
package kd.ai.mindstack.agent.tool.service;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.engine.AgentContextAware;
import kd.ai.mindstack.agent.spec.AgentSpec;
import kd.ai.mindstack.agent.spec.PSpec;
import kd.ai.mindstack.agent.spec.SchemaGenerator;
import kd.ai.mindstack.agent.spec.ToolSpec;
import kd.ai.mindstack.agent.spec.annotation.Agent;
import kd.ai.mindstack.agent.spec.annotation.AnnotationBuilder;
import kd.ai.mindstack.agent.spec.annotation.P;
import kd.ai.mindstack.agent.spec.annotation.Tool;
import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.agent.tool.ToolObjectImpl;
import kd.ai.mindstack.agent.tool.action.MethodAction;
import kd.ai.mindstack.exception.MindStackException;
import kd.ai.mindstack.observation.log.Logable;
import kd.ai.mindstack.utils.Assert;
import kd.ai.mindstack.utils.ExceptionUtil;
import kd.ai.mindstack.utils.Maps;
import kd.ai.mindstack.utils.Tuple;

public final class ToolParser implements Logable {

    private static final String[] EMPTY_STRING_ARRAY = {};
    private final AgentContext context;

    /**
     * Keyed by the full method signature, so methods sharing a name keep their own specs.
     */
    private final Map<String, ToolSpec> toolSpecMap = new ConcurrentHashMap<String, ToolSpec>();
    private final Map<String, ToolObject> toolObjectMap = new ConcurrentHashMap<String, ToolObject>();
    /**
     * One target instance per class, filled on first request by getOrCreateAgentInstance.
     */
    private final Map<Class<?>, Object> toolActionOwner = new ConcurrentHashMap<Class<?>, Object>();

    ToolParser(AgentContext context) {
        this.context = context;
    }

    public String[] getParameterNames(Method method) {
        int parameterCount = method.getParameterCount();
        // Methods without parameters skip the spec lookup, so they need no annotation here.
        if (parameterCount == 0) {
            return EMPTY_STRING_ARRAY;
        }
        ToolSpec toolSpec = getOrParseToolSpec(method);
        Assert.notNull(toolSpec, "Tool annotation is required for method: "
                + method.getDeclaringClass().getName() + '#' + method.getName());
        String[] names = new String[parameterCount];
        PSpec[] input = toolSpec.getInput();
        // If the spec declares no input, the array comes back with one null entry per parameter.
        if (input != null) {
            Assert.isTrue(names.length == input.length, "Tool input parameters count mismatch: "
                    + method.getDeclaringClass().getName() + '#' + method.getName());
            for (int i = 0; i < input.length; ++i) {
                names[i] = input[i].getName();
            }
        }
        return names;
    }

    public ToolSpec getOrParseToolSpec(Method method) {
        String key = method.toString();
        // A plain get serves the cached case. computeIfAbsent then builds a spec at most once per
        // key.
        ToolSpec ret = toolSpecMap.get(key);
        if (ret == null) {
            ret = toolSpecMap.computeIfAbsent(key, k->{
                // @Agent is checked before @Tool, so a method carrying both is parsed as an
                // AgentSpec.
                if (method.getAnnotation(Agent.class) != null) {
                    return AgentSpec.from(method);
                }
                if (method.getAnnotation(Tool.class) != null) {
                    return ToolSpec.from(method);
                }
                // The exception propagates out of computeIfAbsent and leaves no mapping, so a
                // later call tries again.
                throw new MindStackException("Method " + genMethodName(method) + " must be annotated with either @Tool or @Agent.");
            });
        }
        return ret;
    }

    public Object getOrCreateAgentInstance(Class<?> agentCls) {
        // The context's own agent class always maps to the context's instance and is never stored
        // in toolActionOwner.
        if (agentCls == context.getAgentClass()) {
            return context.getAgentInstance();
        }
        Object ret;
        if (toolActionOwner.containsKey(agentCls)) {
            ret = toolActionOwner.get(agentCls);
        } else {
            if (agentCls.isInterface()) {
                // identity source for the proxy's toString/hashCode
                final Object shadow =new Object();
                // The JDK proxy also implements AgentContextAware. Only toString, hashCode, equals
                // and __getContext answer, and every other method returns null.
                ret = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {agentCls, AgentContextAware.class}, (proxy, method, args)->{
                    switch (method.getName()) {
                        case "toString":   return agentCls.getName() + '@' + Integer.toHexString(shadow.hashCode());
                        case "hashCode" :  return shadow.hashCode();
                        // Two proxies are equal when their hash codes, taken from their shadow
                        // objects, match.
                        case "equals"   :  return args[0] != null && proxy.hashCode() == args[0].hashCode();
                        case "__getContext" : return context;
                        default : return null;
                    }
                });
            } else {
                try {
                    // Class.newInstance needs an accessible no-argument constructor. Its
                    // exceptions are wrapped as runtime exceptions.
                    ret = agentCls.newInstance();
                } catch (Exception e) {
                    throw ExceptionUtil.wrapAsRuntimeException(e);
                }

            }
            // Cached, so every later request for this class returns the same object.
            toolActionOwner.put(agentCls, ret);
        }
        return ret;
    }

    public ToolObject getOrParseToolObject(Method method, Object objectInstance) {
        String key = method.toString();
        ToolObject toolObject = toolObjectMap.get(key);
        if (toolObject == null) {
            toolObject = toolObjectMap.computeIfAbsent(key, k -> {
                ToolSpec toolSpec = getOrParseToolSpec(method);
                ToolObjectImpl ret = (ToolObjectImpl) ToolObject.create(toolSpec, new MethodAction(method));
                Class<?> cls = method.getDeclaringClass();
                // The instance is captured only when the tool object is first built. Later calls
                // with another instance get the cached object and its original target.
                Object object = objectInstance;
                if (object == null) {
                    // Without an instance, all tools of one declaring class share that class's
                    // single target.
                    object = getOrCreateAgentInstance(cls);
                }
                // The bound object is what ToolServiceImpl later passes to the tool's invoke.
                ret.setObject(object);
                return ret;
            });
        }
        return toolObject;
    }


    public List<ToolObject> getOrToolObjects(Object objectInstance) {
        // Scans the runtime class, and getDeclaredMethods excludes inherited methods.
        return getOrToolObjects(objectInstance.getClass(), objectInstance, false);
    }

    public List<ToolObject> getOrToolObjects(Class<?> clazz) {
        return getOrToolObjects(clazz, false);
    }
    public List<ToolObject> getOrToolObjects(Class<?> clazz, boolean agentAsTool) {
        return getOrToolObjects(clazz, null, agentAsTool);
    }
    private List<ToolObject> getOrToolObjects(Class<?> clazz, Object objectInstance, boolean agentAsTool) {
        List<ToolObject> list = new ArrayList<>();
        for (Method method : clazz.getDeclaredMethods()) {
            // agentAsTool selects @Agent methods instead of @Tool methods.
            if (agentAsTool) {
                if (method.getAnnotation(Agent.class) != null) {
                    list.add(getOrParseToolObject(method, objectInstance));
                }
            } else {
                if (method.getAnnotation(Tool.class) != null) {
                    list.add(getOrParseToolObject(method, objectInstance));
                }
            }
        }
        return Collections.unmodifiableList(list);
    }

    public static String genMethodName(Method method) {
        // The bare name is the generated tool name. Class and parameter types are not part of it.
        return method.getName();
    }
    public static Tool createToolAnnotation(Method method) {
        return createToolOrAgentAnnotation(Tool.class, method, genMethodName(method));
    }

    public static Agent createAgentAnnotation(Method method) {
        return createToolOrAgentAnnotation(Agent.class, method, genMethodName(method));
    }
    private static <A extends Annotation> A createToolOrAgentAnnotation(Class<A> clazz, Method method, String name) {
        Map<String, Object> values = new HashMap<>();
        values.put("name", name);
        // The description defaults to a one-element array holding the method name.
        values.put("description", new String[] {method.getName()});
        List<P> input = new ArrayList<>(method.getParameters().length);
        for (Parameter parameter : method.getParameters()) {
            boolean required = parameter.getAnnotation(Nonnull.class) != null && parameter.getAnnotation(Nullable.class) == null;
            // The pair's key becomes the P type and its value the typeSchema.
            Tuple<String, String> typeTuple = SchemaGenerator.genFunctionSchemaJson(parameter.getType());
            input.add(AnnotationBuilder.create(P.class, Maps.of(
                    "name", parameter.getName(),
                    "type", typeTuple.getKey(),
                    "typeSchema", typeTuple.getValue(),
                    "required", required
            )));
        }
        // input is left unset when the method has no parameters.
        if (!input.isEmpty()) {
            values.put("input", input.toArray(new P[0]));
        }
        // The output entry is named after the method and marked as not required.
        P output = AnnotationBuilder.create(P.class, Maps.of(
                "name", name,
                "required", false
        ));
        values.put("output", output);
        return AnnotationBuilder.create(clazz, values);
    }
}
