/*
 * An Action that also carries its ToolSpec and target object. The two factories build a
 * ToolObjectImpl either from a reflected method on an object or from a ready spec and action.
 */
package kd.ai.mindstack.agent.tool;

import java.lang.reflect.Method;

import kd.ai.mindstack.agent.spec.ToolSpec;
import kd.ai.mindstack.agent.tool.action.Action;

public interface ToolObject extends Action {
    static ToolObject create(Object object, Method method) {
        return new ToolObjectImpl(object, method);
    }

    static ToolObject create(ToolSpec toolSpec, Action action) {
        return new ToolObjectImpl(toolSpec, action);
    }
    /**
     * 获取当前工具的参数, 返回值规格信息
     */
    ToolSpec getToolSpec();

    /**
     * 获取当前工具执行的服务对象
     */
    Object getObject();

}
