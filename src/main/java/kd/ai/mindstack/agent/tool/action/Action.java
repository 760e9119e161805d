/*
 * A named operation that a tool runs on a target, passing InvokeData in and out.
 */
package kd.ai.mindstack.agent.tool.action;

import kd.ai.mindstack.agent.engine.AgentContext;

public interface Action {

    String getName();

    InvokeData invoke(Object target, InvokeData data, AgentContext context);
}
