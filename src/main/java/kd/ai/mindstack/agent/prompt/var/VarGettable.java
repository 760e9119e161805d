/*
 * Lets an object answer property lookups in paths such as "obj.name" itself.
 */
package kd.ai.mindstack.agent.prompt.var;

public interface VarGettable {

    Object getVar(String key);
}
