/*
 * Creates a memory for an id and agent id; provider returns a factory whose memories all share the
 * given store.
 */
package kd.ai.mindstack.provider.memory;

import kd.ai.mindstack.agent.memory.DefaultMemory;
import kd.ai.mindstack.agent.memory.Memory;
import kd.ai.mindstack.agent.memory.store.MemoryStore;

public interface MemoryProvider {
    Memory createMemory(long id, long agentId);

    static MemoryProvider provider(MemoryStore memoryStore) {
        return (id, agentId) -> new DefaultMemory(id, agentId, memoryStore);
    }
}
