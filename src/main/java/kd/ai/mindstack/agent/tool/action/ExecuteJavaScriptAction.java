/*
 * Implements Action with a fixed name and an invoke that ignores its target, data and context and
 * returns no InvokeData.
 */
package kd.ai.mindstack.agent.tool.action;

import kd.ai.mindstack.agent.engine.AgentContext;

public class ExecuteJavaScriptAction implements Action{
    @Override
    public String getName() {
        return "";
    }

    @Override
    public InvokeData invoke(Object target, InvokeData data, AgentContext context) {
        return null;
    }
}
