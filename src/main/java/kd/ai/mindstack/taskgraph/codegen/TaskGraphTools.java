/*
 * Declares no members, so implementing it adds no methods.
 */
package kd.ai.mindstack.taskgraph.codegen;

public interface TaskGraphTools {
}
