/*
 * Keeps chat history in memory as a two-level map: a Guava cache keyed by sessionId, whose values
 * map memoryId to a MessageData holding an append-only history and a replaceable snapshot. Writes
 * create the session and memory entries on demand, while reads and deletes use getIfPresent and
 * never create anything. A session expires a fixed time after its cache entry was created, because
 * later message additions change the inner map and not the cache entry; removal by expiry or
 * deletion clears the inner map. A daemon thread calls cleanUp periodically so expiry happens even
 * without cache access, until close stops it.
 */
package kd.ai.mindstack.agent.memory.store;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.observation.log.Logable;

/**
 * 基于内存的 MemoryStore 实现，支持基于写入时间的会话过期。
 *
 * <p><b>目标</b>
 * <ul>
 *   <li>每个 sessionId 维护多个 memoryId 的消息 map</li>
 *   <li>使用 Guava Cache 管理 session 级别的过期，过期后会自动被清理并触发移除监听器</li>
 *   <li>支持外部强制删除 session / memory</li>
 * </ul>
 */
public final class InMemoryMemoryStore implements MemoryStore, Closeable, Logable {

    /**
     * 单例
     */
    public static final InMemoryMemoryStore INSTANCE = new InMemoryMemoryStore();

    /**
     * 会话缓存（Guava），key=sessionId, value=记忆 map（memoryId -> 消息数据）
     */
    private final Cache<Long, ConcurrentMap<Long, MessageData>> sessionsCache;

    /** 用于定期触发 Guava 的 cleanUp(), 为轻量且在整 Cache 上进行的操作 */
    private final ScheduledExecutorService scheduler;

    /**
     * 记忆数据 - 一个 memoryId 下的消息记录
     */
    private static class MessageData {

        /**
         * 消息历史
         */
        final CopyOnWriteArrayList<Message> history = new CopyOnWriteArrayList<>();

        /**
         * memory 快照
         */
        final CopyOnWriteArrayList<Message> snapshot = new CopyOnWriteArrayList<>();
    }

    /**
     * The shared instance takes its timeout from DefaultConfiguration when the class initializes
     * and runs cleanup every minute.
     */
    private InMemoryMemoryStore() {
        this(DefaultConfiguration.get().sessionTimeoutMinutes(), 1);
    }

    /**
     * @param sessionTimeoutMinutes 会话的过期时间（分钟）
     * @param checkIntervalMinutes Guava 清理的触发间隔（分钟）
     */
    private InMemoryMemoryStore(int sessionTimeoutMinutes, int checkIntervalMinutes) {

        // 1, 使用 Guava 构建 session cache：按写入后经过的时间（expireAfterWrite）过期
        sessionsCache = CacheBuilder.newBuilder()
                .expireAfterWrite(sessionTimeoutMinutes, TimeUnit.MINUTES)
                .removalListener(notification -> {
                    Long sid = (Long) notification.getKey();
                    // The cause is Guava's RemovalCause, for example EXPIRED after the timeout or
                    // EXPLICIT after deleteSession or close.
                    String cause = String.valueOf(notification.getCause());
                    logger.info("Session {} removed from cache, cause: {}", sid, cause);

                    ConcurrentMap<Long, MessageData> memMap = (ConcurrentMap<Long, MessageData>)
                            notification.getValue();
                    // Clearing empties the map for any code still holding a reference to it.
                    if (memMap != null) {
                        // 清空该会话下的记忆数据
                        memMap.clear();
                    }
                })
                .build();

        // 2, Guava 仅在访问/更新时驱动过期检查，调度器定期触发
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "inmemory-memorystore-cleaner");
            // A daemon thread does not keep the JVM running after the other threads finish.
            t.setDaemon(true);
            return t;
        });

        // 定期触发 cache.cleanUp()
        scheduler.scheduleAtFixedRate(
                () -> {
                    try {
                        // Catching Throwable keeps the fixed-rate task alive, since a
                        // ScheduledExecutorService cancels later runs once a run throws.
                        sessionsCache.cleanUp();
                    } catch (Throwable t) {
                        logger.warn("Error during cache cleanUp: " + t.getMessage());
                    }
                },
                checkIntervalMinutes,
                checkIntervalMinutes,
                TimeUnit.MINUTES);
    }

    /**
     * 确保存在 sessionId -> 记忆 map 的 cache 键值对
     */
    private ConcurrentMap<Long, MessageData> getOrCreateMemMap(long sessionId) {
        // computeIfAbsent on the asMap view is atomic, so concurrent first writers of one session
        // share a single map; only this creation counts as a write for expireAfterWrite.
        return sessionsCache
                .asMap()
                .computeIfAbsent(sessionId, k -> new ConcurrentHashMap<Long, MessageData>());
    }

    @Override
    public void addHistory(final long sessionId, final long memoryId, final Message message) {
        Objects.requireNonNull(message, "message cannot be null");
        ConcurrentMap<Long, MessageData> memMap = getOrCreateMemMap(sessionId);
        MessageData md = memMap.computeIfAbsent(memoryId, k -> new MessageData());
        // CopyOnWriteArrayList copies its array on every add, so readers iterate without locks
        // while each append costs time proportional to the history length.
        md.history.add(message);
    }

    @Override
    public void addHistory(final long sessionId, final long memoryId, final Collection<Message> messages) {
        Objects.requireNonNull(messages, "messages cannot be null");
        // An empty collection creates no session or memory entry, unlike saveSnapshot with an
        // empty list.
        if (!messages.isEmpty()) {
            ConcurrentMap<Long, MessageData> memMap = getOrCreateMemMap(sessionId);
            MessageData md = memMap.computeIfAbsent(memoryId, k -> new MessageData());
            md.history.addAll(messages);
        }
    }

    @Override
    public List<Message> loadHistory(final long sessionId, final long memoryId) {
        // Guava does not return expired entries here even before cleanup runs, so an expired
        // session reads as empty.
        ConcurrentMap<Long, MessageData> memMap = sessionsCache.getIfPresent(sessionId);
        if (memMap != null) {
            MessageData md = memMap.get(memoryId);
            if (md != null) {
                // Copying first gives the caller a fixed view that later appends do not change.
                return Collections.unmodifiableList(new ArrayList<>(md.history));
            }
        }
        return Collections.emptyList();
    }

    @Override
    public void saveSnapshot(final long sessionId, final long memoryId, final List<Message> messages) {
        Objects.requireNonNull(messages, "messages cannot be null");
        ConcurrentMap<Long, MessageData> memMap = getOrCreateMemMap(sessionId);
        MessageData md = memMap.computeIfAbsent(memoryId, k -> new MessageData());
        // The previous snapshot is replaced; the list's elements are copied in, so later changes
        // to the caller's list are not seen, though the Message objects themselves are shared.
        synchronized (md.snapshot) {
            md.snapshot.clear();
            md.snapshot.addAll(messages);
        }
    }

    @Override
    public List<Message> loadSnapshot(final long sessionId, final long memoryId) {
        ConcurrentMap<Long, MessageData> memMap = sessionsCache.getIfPresent(sessionId);
        if (memMap != null) {
            MessageData md = memMap.get(memoryId);
            if (md != null) {
                synchronized (md.snapshot) {
                    return Collections.unmodifiableList(new ArrayList<>(md.snapshot));
                }
            }
        }
        return Collections.emptyList();
    }

    @Override
    public List<Long> getMemoryIds(final long sessionId) {
        ConcurrentMap<Long, MessageData> memMap = sessionsCache.getIfPresent(sessionId);
        if (memMap == null) {
            return Collections.emptyList();
        }
        List<Long> ids = new ArrayList<>(memMap.keySet());
        // The ids come back sorted ascending in an unmodifiable copy.
        Collections.sort(ids);
        return Collections.unmodifiableList(ids);
    }

    @Override
    public List<Long> getSessionIds() {
        List<Long> ids = new ArrayList<>(sessionsCache.asMap().keySet());
        Collections.sort(ids);
        return Collections.unmodifiableList(ids);
    }

    @Override
    public void deleteMemory(final long sessionId, final long memoryId) {
        ConcurrentMap<Long, MessageData> memMap = sessionsCache.getIfPresent(sessionId);
        if (memMap != null) {
            // History and snapshot are removed together; the session entry stays, even if its map
            // is now empty, and keeps its original expiry.
            memMap.remove(memoryId);
        }
    }

    @Override
    public void deleteSession(final long sessionId) {
        // Invalidation fires the removal listener, which logs and clears the session's memory map.
        sessionsCache.invalidate(sessionId);
    }

    @Override
    public void close() {
        try {
            scheduler.shutdownNow();
        } catch (Throwable t) {
            logger.warn("Failed to shutdown scheduler: {}", t.getMessage());
        }
        // 释放 cache 内容，同时触发清理
        sessionsCache.invalidateAll();
        sessionsCache.cleanUp();
    }
}
