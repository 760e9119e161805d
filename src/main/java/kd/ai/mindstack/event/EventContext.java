/*
 * Key/value store shared by an emitter and the emitters merged into it; merging copies entries
 * without overwriting those already present.
 */
package kd.ai.mindstack.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EventContext {

    final Map<String, Object> data = new ConcurrentHashMap<>();

}
