/*
 * Keeps the tools registered for one agent context and runs them by name. call spends one unit of
 * a countdown that setMaxToolCalls or resetSequentialToolCalls refills. It parses the JSON
 * arguments into an InvokeData and sends it through the context's tool interceptors, ending in the
 * tool's own invoke. It then turns the result into a string. The ToolParser it creates shares the
 * same context.
 */
package kd.ai.mindstack.agent.tool.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.engine.AgentContextImpl;
import kd.ai.mindstack.agent.interceptor.tool.DefaultToolInterceptorChain;
import kd.ai.mindstack.agent.interceptor.tool.ToolInterceptor;
import kd.ai.mindstack.agent.interceptor.tool.ToolInterceptorChain;
import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.agent.tool.ToolObjectImpl;
import kd.ai.mindstack.agent.tool.action.Action;
import kd.ai.mindstack.agent.tool.action.InvokeData;
import kd.ai.mindstack.agent.tool.action.MethodAction;
import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.exception.MindStackException;
import kd.ai.mindstack.guardrail.GuardrailPhase;
import kd.ai.mindstack.guardrail.result.GuardrailResult;
import kd.ai.mindstack.exception.SequentialToolCallLimitExceededException;
import kd.ai.mindstack.model.chat.request.ToolChoice;
import kd.ai.mindstack.observation.log.Logable;
import kd.ai.mindstack.utils.DateUtil;
import kd.ai.mindstack.utils.JsonUtil;
import kd.ai.mindstack.utils.Maps;
import kd.ai.mindstack.utils.StringUtil;

public class ToolServiceImpl implements Logable, ToolService {

    private final AgentContext context;
    private int maxToolCalls = DefaultConfiguration.get().maxToolCalls();
    private final ToolParser toolParser;
    private final Map<String, ToolObject> toolsMap = new HashMap<String, ToolObject>();
    /**
     * Remaining calls before the limit exception. It starts at zero, so call throws until
     * resetSequentialToolCalls or setMaxToolCalls has run.
     */
    private int sequentialToolCalls;

    public ToolServiceImpl(AgentContext context) {
        this.context = context;
        this.toolParser = new ToolParser(context);
    }

    @Override
    public ToolChoice getToolChoice() {
        // Requires the context to be an AgentContextImpl.
        return ((AgentContextImpl) context).getToolChoice();
    }

    @Override
    public int getMaxToolCalls() {
        return maxToolCalls;
    }

    public void setMaxToolCalls(int maxCalls) {
        this.maxToolCalls = maxCalls;
        // Changing the limit also refills the countdown to the new value.
        resetSequentialToolCalls();
    }
    public void resetSequentialToolCalls() {
        this.sequentialToolCalls = maxToolCalls;
    }

    private void addTool(ToolObject toolObject) {
        String name = toolObject.getName();
        // Names are unique keys, so registering a second tool with the same name throws instead of
        // replacing the first.
        if (toolsMap.containsKey(name)) {
            throw new MindStackException("A tool with the same name already exists: " + name);
        }
        toolsMap.put(name, toolObject);
    }

    @Override
    public ToolObject getTool(String name) {
        ToolObject tool = toolsMap.get(name);
        if (tool != null) {
            return tool;
        }
        throw new MindStackException("tool not found: " + name);
    }

    @Override
    public List<ToolObject> getTools(Predicate<ToolObject> filter) {
        return Collections.unmodifiableList(toolsMap.values().stream().filter(filter).collect(Collectors.toList()));
    }

    @Override
    public List<ToolObject> getTools() {
        return Collections.unmodifiableList(new ArrayList<>(toolsMap.values()));
    }
    @Override
    public ToolParser getToolParser() {
        return toolParser;
    }

    public void addTools(ToolObject... tools) {
        for (ToolObject tool : tools) {
            addTool(tool);
        }
    }

    @Override
    public String call(String name, String arguments) {
        // Checked before the decrement. With maxToolCalls 3, three calls succeed and the fourth
        // throws until a reset.
        if (sequentialToolCalls == 0) {
            throw new SequentialToolCallLimitExceededException("Sequential ToolCall exceeded(>" + this.maxToolCalls + ")");
        }
        sequentialToolCalls--;
        ToolObject tool = getTool(name);
        // Null or blank arguments become an empty map. Otherwise the JSON must parse as an object.
        Map map = StringUtil.isNullOrBlank(arguments) ? Maps.of() : JsonUtil.parseObject(arguments, HashMap.class);
        // 工具输入护栏：MASK 替换参数，REFUSE 不执行工具，以其提示作为结果
        AgentContextImpl contextImpl = (AgentContextImpl) context;
        GuardrailResult guarded = contextImpl.guard(GuardrailPhase.TOOL_INPUT, () -> arguments, map);
        if (guarded.type() == GuardrailResult.ResultType.REFUSE) {
            return AgentContextImpl.guardedText(guarded, arguments);
        }
        if (guarded.type() == GuardrailResult.ResultType.MASK) {
            map = JsonUtil.parseObject(AgentContextImpl.guardedText(guarded, arguments), HashMap.class);
        }
        Action action = ((ToolObjectImpl) tool).getAction();
        // Actions other than MethodAction are treated as returning String.
        Class<?> returnType = String.class;
        if (action instanceof MethodAction) {
            returnType = ((MethodAction) action).getReturnType();
        }
        // Starts from an empty InvokeData that carries the return type, then takes every parsed
        // argument as an entry.
        InvokeData param = InvokeData.fromArguments(new String[0], new Object[0], returnType);
        param.putAll(map);

        // Innermost step: it ignores nextChain and runs the tool on the object bound by
        // ToolParser.
        ToolInterceptor toolActionInterceptor = (toolName, request, nextChain)->{
            return tool.invoke(tool.getObject(), request, context);
        };
        ToolInterceptorChain chain = new DefaultToolInterceptorChain(name, context.getToolInterceptors(), toolActionInterceptor, context);
        // Takes the first value of the chain's result. For a MethodAction on a class, that is the
        // return value wrapped by InvokeData.fromResult.
        Object ret = chain.nextCall(param).singleValue();
        // A tool that the LLM implements answers with an AIMessage: its text is the result.
        if (ret instanceof AIMessage) {
            ret = ((AIMessage) ret).getText();
        }
        // A Date is formatted as a timestamp text, and any other result is serialized to JSON.
        String result = ret instanceof Date ? DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) ret)
                : JsonUtil.toJSONString(ret);
        // 工具输出护栏：MASK 替换结果，REFUSE 以其提示替换结果
        return AgentContextImpl.guardedText(contextImpl.guard(GuardrailPhase.TOOL_OUTPUT, () -> result, map), result);
    }
}
