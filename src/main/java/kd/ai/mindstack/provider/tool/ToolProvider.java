/*
 * Looks up tools by name. provider() returns a new DefaultToolProvider on every call.
 */
package kd.ai.mindstack.provider.tool;

import java.util.List;

import kd.ai.mindstack.agent.tool.ToolObject;

public interface ToolProvider {

    /**
     * 根据工具标识获取工具
     */
    List<ToolObject> getTool(String toolName);

    boolean hasTool(String toolName);

    int size();

    static ToolProvider provider() {
        return new DefaultToolProvider();
    }
}
