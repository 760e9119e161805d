/*
 * Builds identifying names for agent and tool endpoints, either from reflected methods or from
 * lists of tool calls.
 */
package kd.ai.mindstack.utils;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.mindstack.agent.spec.annotation.Agent;
import kd.ai.mindstack.agent.spec.annotation.Tool;
import kd.ai.mindstack.agent.tool.ToolCall;

public final class EndpointUtil {

    private EndpointUtil() {
    }

    public static String getEndpoint(Method method) {
        return method.getDeclaringClass().getName() + '#' + method.getName();
    }

    public static String getEndpoint(List<ToolCall> toolCalled) {
        // Names are sorted, so the same set of calls gives the same string whatever their order;
        // e.g. calls named b and a give "[ToolCall] a,b".
        return "[ToolCall] " + toolCalled.stream().map(ToolCall::getName).sorted(String::compareTo).collect(Collectors.joining(","));
    }

    public static String getAgentName(Method method) {
        String name = null;
        Agent agent = method.getAnnotation(Agent.class);
        if (agent != null) {
            name = agent.name();
        }
        if (StringUtil.isNullOrBlank(name)) {
            Tool tool = method.getAnnotation(Tool.class);
            if (tool != null) {
                name = tool.name();
            }
            if (StringUtil.isNullOrBlank(name)) {
                name = getEndpoint(method);
            }
        }
        return name;
    }

}
