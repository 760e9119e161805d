/*
 * One tool call the model asked for: its id, type (function), tool name and JSON arguments, plus
 * the raw wire item, which is sent back in the assistant message's tool_calls. call runs the
 * named tool through the agent's ToolService and answers with a ToolMessage for this call's id.
 */
package kd.ai.mindstack.agent.tool;

import com.alibaba.fastjson.JSONObject;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.data.message.ToolMessage;

public class ToolCall {

    private String id;
    private String type = "function";
    private String name;
    private String arguments;
    private JSONObject toolCallSchema;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public JSONObject getToolCallSchema() {
        return toolCallSchema;
    }

    public void setToolCallSchema(JSONObject toolCallSchema) {
        this.toolCallSchema = toolCallSchema;
    }

    /// 通过上下文的 ToolService 执行该工具，结果作为 ToolMessage 返回
    public Message call(AgentContext context) {
        return new ToolMessage(id, context.getToolService().call(name, arguments));
    }
}
