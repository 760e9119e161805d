/*
 * Minimal read interface for variables; getByExpression adds dotted-path and index resolution on
 * top of plain keys, delegating to VarUtil.
 */
package kd.ai.mindstack.agent.prompt.var;

import java.util.Set;

import kd.ai.mindstack.exception.GetVarExpressionException;

public interface VarProvider {
    boolean containsKey(String key);

    Set<String> keySet();

    Object get(String key);

    boolean isEmpty();

    default Object getByExpression(String exp) throws GetVarExpressionException {
        return VarUtil.getByExpression(this, exp);
    }

}
