/*
 * Turns a task graph into a tree of insertion-ordered maps, one map per node. It does this by
 * recursive double dispatch: each visit method builds a map with "name" and "type" keys, then
 * calls accept(this) on every child task. The child's own visit method returns a nested map, which
 * is placed under a list or key of the parent. Predicates, task functions and switch functions are
 * stored only as their String.valueOf text, so the result holds strings, NodeType values, numbers
 * and nested maps and lists rather than live objects. No state is kept between calls, so one
 * instance can convert several graphs in turn.
 */
package kd.ai.mindstack.taskgraph.visitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.ai.mindstack.taskgraph.Assert;
import kd.ai.mindstack.taskgraph.If;
import kd.ai.mindstack.taskgraph.Parallel;
import kd.ai.mindstack.taskgraph.ParallelThreadContext;
import kd.ai.mindstack.taskgraph.Retry;
import kd.ai.mindstack.taskgraph.Sequence;
import kd.ai.mindstack.taskgraph.Switch;
import kd.ai.mindstack.taskgraph.Task;
import kd.ai.mindstack.taskgraph.TaskGraph;
import kd.ai.mindstack.taskgraph.While;
import kd.ai.mindstack.taskgraph.node.NodeType;
import kd.ai.mindstack.taskgraph.node.ParallelNode;
import kd.ai.mindstack.taskgraph.node.TaskNode;

/**
 * TaskNode visitor that converts nodes to nested maps
 *
 */
public class TaskNode2MapVisitor implements TaskNodeVisitor<Map<String, Object>> {

    /**
     * LinkedHashMap keeps keys in insertion order, so every node's map lists name and type first,
     * followed by its children in the order the visit method puts them.
     */
    private Map<String, Object> newMap() {
        return new LinkedHashMap<>();
    }

    @Override
    public Map<String, Object> visit(If node) {
        Map<String, Object> map = newMap();
        map.put("name", node.name());
        map.put("type", NodeType.IF);
        List<Map.Entry<Predicate<TaskGraph>, Task>> branches = node.getBranches();
        List<Object> branchesList = new ArrayList<>(branches.size());
        // The list is put into the map before it is filled; the map holds that same list object,
        // so the branches added below still show up in the result.
        map.put("branches", branchesList);
        // The first branch is labelled "if" and every later one "elseIf"; e.g. three branches give
        // the keys if, elseIf, elseIf, followed by an optional else entry.
        boolean first = true;
        for (Map.Entry<Predicate<TaskGraph>, Task> branch : branches) {
            String ifKey;
            if (first) {
                ifKey = "if";
                first = false;
            } else {
                ifKey = "elseIf";
            }
            Map<String, Object> branchMap = newMap();
            // Only the predicate's toString text is kept, not the predicate itself.
            branchMap.put(ifKey, String.valueOf(branch.getKey()));
            branchMap.put("then", branch.getValue().accept(this));
            branchesList.add(branchMap);
        }
        // The else entry is appended last and only when an else task exists, so a node without one
        // has just its if/elseIf entries.
        if (node.getElse() != null) {
            Map<String, Object> elseMap = newMap();
            elseMap.put("else", node.getElse().accept(this));
            branchesList.add(elseMap);
        }
        return map;
    }

    @Override
    public Map<String, Object> visit(Parallel node) {
        Map<String, Object> map = newMap();
        map.put("name", node.name());
        map.put("type", NodeType.PARALLEL);
        // Every Parallel passed here must be a ParallelNode or the cast throws ClassCastException;
        // the thread context is written only when set, under the key "ParallelThreadContext" as
        // its toString text.
        ParallelThreadContext context = ((ParallelNode) node).getParallelThreadContext();
        if (context != null) {
            map.put(ParallelThreadContext.class.getSimpleName(), context.toString());
        }
        List<Object> parallel = new ArrayList<>(node.getTasks().size());
        map.put("tasks", parallel);
        for (Task item : node.getTasks()) {
            parallel.add(item.accept(this));
        }
        return map;
    }

    @Override
    public Map<String, Object> visit(Sequence node) {
        Map<String, Object> map = newMap();
        map.put("name", node.name());
        map.put("type", NodeType.SEQUENCE);
        List<Object> sequence = new ArrayList<>(node.getTasks().size());
        map.put("tasks", sequence);
        for (Task item : node.getTasks()) {
            sequence.add(item.accept(this));
        }
        return map;
    }

    @Override
    public Map<String, Object> visit(TaskNode node) {
        Map<String, Object> map = newMap();
        map.put("name", node.name());
        map.put("type", NodeType.TASK);
        map.put("taskFn", String.valueOf(node.getTaskFn()));
        return map;
    }

    @Override
    public Map<String, Object> visit(Switch<?> node) {
        Map<String, Object> map = newMap();
        map.put("name", node.name());
        map.put("type", NodeType.SWITCH);
        map.put("switchFn", String.valueOf(node.getSwitchFn()));
        // Capacity is one more than the number of cases to leave room for the optional default
        // entry.
        List<Object> cases = new ArrayList<>(node.getCases().size() + 1);
        map.put("cases", cases);
        // Cases come out in the iteration order of the map returned by getCases, and the case key
        // is stored as the object itself, not as a string.
        node.getCases().forEach((key, value) -> {
            Map<String, Object> caseMap = newMap();
            caseMap.put("case", key);
            caseMap.put("task", value.accept(this));
            cases.add(caseMap);
        });
        if (node.getDefault() != null) {
            Map<String, Object> defaultMap = newMap();
            defaultMap.put("default", node.getDefault().accept(this));
            cases.add(defaultMap);
        }
        return map;
    }

    @Override
    public Map<String, Object> visit(While node) {
        Map<String, Object> map = newMap();
        map.put("name", node.name());
        map.put("type", NodeType.WHILE);
        map.put("predicate", String.valueOf(node.getPredicate()));
        map.put("task", node.getTask().accept(this));
        return map;
    }

    @Override
    public Map<String, Object> visit(Retry node) {
        Map<String, Object> map = newMap();
        map.put("name", node.name());
        map.put("type", NodeType.RETRY);
        map.put("task", node.getTask().accept(this));
        map.put("attempts", node.getAttempts());
        // The "failTask" key is always present, holding null when no fail task is set, unlike If
        // and Switch, which leave out their else and default entries.
        map.put("failTask", node.getFailTask() != null ? node.getFailTask().accept(this) : null);
        return map;
    }

    @Override
    public Map<String, Object> visit(Assert node) {
        Map<String, Object> map = newMap();
        map.put("name", node.name());
        map.put("type", NodeType.ASSERT);
        map.put("predicate", String.valueOf(node.getPredicate()));
        map.put("hint", node.getHint());
        return map;
    }

}
