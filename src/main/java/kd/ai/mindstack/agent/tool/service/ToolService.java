/*
 * Contract for looking up registered tools, reading tool-choice and call-limit settings, reaching
 * the ToolParser, and calling a tool by name with JSON arguments.
 */
package kd.ai.mindstack.agent.tool.service;

import java.util.List;
import java.util.function.Predicate;

import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.model.chat.request.ToolChoice;

public interface ToolService {

    ToolChoice getToolChoice();

    int getMaxToolCalls();

    ToolObject getTool(String name);

    List<ToolObject> getTools(Predicate<ToolObject> filter);

    List<ToolObject> getTools();

    ToolParser getToolParser();

    String call(String name, String json);
}
