/*
 * Creates a memory for a session id and memory id; provider returns a factory whose memories all share the
 * given store.
 */
package kd.ai.mindstack.provider.memory;

import kd.ai.mindstack.agent.memory.DefaultMemory;
import kd.ai.mindstack.agent.memory.Memory;
import kd.ai.mindstack.agent.memory.store.MemoryStore;

public interface MemoryProvider {
    Memory createMemory(long sessionId, long memoryId);

    static MemoryProvider provider(MemoryStore memoryStore) {
        return (sessionId, memoryId) -> new DefaultMemory(memoryId, sessionId, memoryStore);
    }
}
