/*
 * Holds the planner's output as a list of TaskNodes, each with an id, a goal and the ids it
 * depends on, for a TaskOrchestrator to turn into executable tasks.
 */
package kd.ai.mindstack.lib.agents.orchestrator;

import java.util.List;

/**
 * A plan containing a list of task nodes.
 */
public class TaskPlan {
    private final List<TaskNode> tasks;

    /**
     * Neither class checks that ids are unique, that dependencies name existing nodes, or that the
     * dependencies form no cycle. Lists are kept exactly as passed.
     */
    public TaskPlan(List<TaskNode> tasks) {
        this.tasks = tasks;
    }

    public List<TaskNode> getTasks() {
        return tasks;
    }

    /**
     * A single node in the task plan.
     */
    public static class TaskNode {
        private final String id;
        private final String goal;
        private final List<String> dependencies; // List of task IDs this task depends on

        public TaskNode(String id, String goal, List<String> dependencies) {
            this.id = id;
            this.goal = goal;
            this.dependencies = dependencies;
        }

        public String getId() {
            return id;
        }

        public String getGoal() {
            return goal;
        }

        public List<String> getDependencies() {
            return dependencies;
        }
    }
}
