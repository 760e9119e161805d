/*
 * Collects task outputs keyed by task id, in insertion order. A repeated id replaces its output
 * but keeps its first position, getResult returns null for an unknown id, and getTaskOutputs
 * returns the live map.
 */
package kd.ai.mindstack.lib.agents.orchestrator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the results of the task execution, mapping task IDs to their string outputs.
 */
public class ExecutionResult {
    private final Map<String, String> taskOutputs = new LinkedHashMap<>();

    public void addResult(String taskId, String output) {
        taskOutputs.put(taskId, output);
    }

    public Map<String, String> getTaskOutputs() {
        return taskOutputs;
    }

    public String getResult(String taskId) {
        return taskOutputs.get(taskId);
    }
}
