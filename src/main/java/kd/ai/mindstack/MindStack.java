/*
 * Static entry points that each delegate to one factory: agent builders (LLM-typed or for any
 * interface), named task graphs, event emitters, and the low-code ability invoker returned by its
 * getInstance.
 */
package kd.ai.mindstack;

import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.event.EventEmitter;
import kd.ai.mindstack.external.lowcode.LowCodeAbilityInvoker;
import kd.ai.mindstack.taskgraph.TaskGraph;

public interface MindStack {


    static AgentBuilder<LLM> llmBuilder() {
        // This is agentBuilder with LLM.class fixed, so it returns a builder whose build yields an
        // LLM.
        return agentBuilder(LLM.class);
    }


    static <T> AgentBuilder<T> agentBuilder(Class<T> clazz) {
        return AgentBuilder.create(clazz);
    }

    static TaskGraph graph(String name) {
        return TaskGraph.create(name);
    }

    static EventEmitter eventEmitter() {
        return EventEmitter.create();
    }

    static LowCodeAbilityInvoker lowcode() {
        return LowCodeAbilityInvoker.getInstance();
    }

}
