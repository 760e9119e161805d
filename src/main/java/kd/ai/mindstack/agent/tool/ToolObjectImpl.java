/*
 * Pairs a ToolSpec with the Action that runs it and the object it runs against. When built from a
 * method, the spec is derived from that method and a MethodAction wraps it. When built from a spec
 * and action, no object is set until setObject is called.
 */
package kd.ai.mindstack.agent.tool;

import java.lang.reflect.Method;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.spec.ToolSpec;
import kd.ai.mindstack.agent.tool.action.Action;
import kd.ai.mindstack.agent.tool.action.InvokeData;
import kd.ai.mindstack.agent.tool.action.MethodAction;

public final class ToolObjectImpl implements ToolObject {
    private final ToolSpec toolSpec;
    private final Action action;
    private Object object;

    ToolObjectImpl(Object object, Method method) {
        this.toolSpec = ToolSpec.from(method);
        this.object = object;
        this.action = new MethodAction(method);
    }

    ToolObjectImpl(ToolSpec toolSpec, Action action) {
        this.toolSpec = toolSpec;
        this.action = action;
    }

    @Override
    public String getName() {
        return toolSpec.getName();
    }

    @Override
    public ToolSpec getToolSpec() {
        return toolSpec;
    }

    @Override
    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    @Override
    public InvokeData invoke(Object proxy, InvokeData data, AgentContext context) {
        // When no object is set, the proxy passed in becomes the target, so an instance made from
        // a spec and action runs against whatever the caller supplies.
        return action.invoke(object == null ? proxy : object, data, context);
    }

    public Action getAction() {
        return action;
    }
}
