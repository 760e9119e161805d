/*
 * Lists the kinds of task-graph node; generated node ids begin with the constant's name.
 */
package kd.ai.mindstack.taskgraph.node;

/**
 * 节点类型
 * 
 */
public enum NodeType {
    /**
     * 普通任务
     */
    TASK,
    /**
     * 并行任务 
     */
    PARALLEL,
    /**
     * 顺序任务 
     */
    SEQUENCE,
    /**
     * 条件判断 
     */
    IF, 
    
    
    /**
     * Picks one task by matching a computed key against cases.
     */
    SWITCH,
    /**
     * 循环任务 
     */
    WHILE, 
    /**
     * 重试任务
     */
    RETRY,
    /**
     * 断言任务
     */
    ASSERT
    
}
