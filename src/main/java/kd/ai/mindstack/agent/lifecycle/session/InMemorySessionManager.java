/*
 * Keeps sessions in a Guava cache keyed by session id, which drops entries that stay idle past the
 * timeout or exceed 100000 entries and logs each removal. getSession also touches the session it
 * finds, and getOrCreateSession builds and inserts a new session on a miss. Guava evicts expired
 * entries lazily as the cache is used, so an optional daemon thread calls cleanUp on a fixed
 * period to evict them even while the cache is idle. shutdown stops that thread.
 */
package kd.ai.mindstack.agent.lifecycle.session;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.observation.log.Logable;

/**
 * <h3>基于内存的会话管理器</h3>
 * <p>
 * 使用Guava Cache实现会话数据的内存存储，支持：
 * <ul>
 *   <li>基于访问时间的自动过期清理</li>
 *   <li>最大会话容量限制</li>
 *   <li>会话移除事件监听</li>
 * </ul>
 *
 * 注意：所有会话数据存储在内存中，重启后丢失。
 *
 */
public final class InMemorySessionManager implements AgentSessionManager, Logable {

    /**
     * 单例实例
     */
    public final static AgentSessionManager INSTANCE = new InMemorySessionManager();

    /**
     * 会话缓存
     */
    private final Cache<Long, AgentSession> cache;

    /**
     * 后台清理调度器
     */
    private final ScheduledExecutorService cleanupScheduler;

    /**
     * <h3>默认构造函数</h3>
     * <p>
     * 使用配置文件中的超时时间，默认每60秒执行一次清理。
     */
    public InMemorySessionManager() {
        // The configured timeout in minutes is converted to seconds, so 30 minutes gives 1800, and
        // background cleanup runs every 60 seconds.
        this(DefaultConfiguration.get().sessionTimeoutMinutes() * 60, 60);
    }

    /**
     * <h3>构造函数</h3>
     * <p>
     * 创建会话管理器实例。
     *
     * @param timeoutSeconds         会话空闲时间超过此值则清理（秒）
     * @param cleanupIntervalSeconds 后台清理周期（秒），<=0表示仅惰性清理
     */
    public InMemorySessionManager(int timeoutSeconds, int cleanupIntervalSeconds) {
        // Expiry counts from the last cache read or write, which is tracked apart from the
        // session's own lastAccessTime. The listener logs every removal cause, including explicit
        // invalidate and replacement by put.
        this.cache = CacheBuilder.newBuilder()
                .expireAfterAccess(timeoutSeconds, TimeUnit.SECONDS)
                .removalListener(notification -> logger.info("Session removed: id={}, cause={}, value={}",
                        notification.getKey(), notification.getCause(), notification.getValue()))
                .maximumSize(100000)
                .build();
        if (cleanupIntervalSeconds > 0) {
            this.cleanupScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "session-cleanup");
                // The thread is a daemon so that a pending cleanup task does not keep the JVM
                // alive.
                t.setDaemon(true);
                return t;
            });
            this.cleanupScheduler.scheduleAtFixedRate(() -> {
                try {
                    // Catching Throwable keeps the periodic task running, because an exception
                    // escaping scheduleAtFixedRate would cancel every later run.
                    cache.cleanUp();
                } catch (Throwable t) {
                    logger.warn("session cache clearUp error", t);
                }
            }, cleanupIntervalSeconds, cleanupIntervalSeconds, TimeUnit.SECONDS);
        } else {
            this.cleanupScheduler = null;
        }
    }

    /**
     * <h3>获取会话</h3>
     * <p>
     * 从缓存中获取会话，自动更新访问时间。
     *
     * @param sessionId 会话ID
     * @return 会话实例，如果不存在则返回null
     */
    @Override
    public AgentSession getSession(long sessionId) {
        AgentSession s = cache.getIfPresent(sessionId);
        if (s != null) {
            ((AgentSessionImpl) s).touch();
        }
        return s;
    }

    /**
     * <h3>获取或创建会话</h3>
     * <p>
     * 会话不存在时创建新会话并放入缓存。
     *
     * @param sessionId   会话ID
     * @param rootContext 根上下文
     * @return 会话实例
     */
    @Override
    public AgentSession getOrCreateSession(long sessionId, AgentContext rootContext) {
        AgentSession session = getSession(sessionId);
        if (session == null) {
            session = AgentSession.create(sessionId, rootContext);
            // The key is the new session's own id, which equals sessionId because create passes it
            // through unchanged. A session that a concurrent call stored first is kept and returned.
            AgentSession stored = cache.asMap().putIfAbsent(session.getSessionId(), session);
            if (stored != null) {
                session = stored;
            }
        }
        return session;
    }

    /**
     * <h3>持久化会话</h3>
     * <p>
     * 将会话存入缓存。
     *
     * @param session 会话实例
     */
    @Override
    public void persistSession(AgentSession session) {
        cache.put(session.getSessionId(), session);
    }

    /**
     * <h3>删除会话</h3>
     * <p>
     * 从缓存中移除会话。
     *
     * @param sessionId 会话ID
     */
    @Override
    public void removeSession(long sessionId) {
        cache.invalidate(sessionId);
    }

    /**
     * <h3>获取会话数量</h3>
     * <p>
     * 获取当前缓存中的会话数量。
     *
     * @return 会话数量
     */
    public long size() {
        return cache.size();
    }

    /**
     * <h3>关闭会话管理器</h3>
     * <p>
     * 停止后台清理调度器。
     */
    public void shutdown() {
        if (cleanupScheduler != null) {
            // shutdownNow interrupts a cleanup that is running. The cache and its sessions stay
            // usable afterwards, with expiry then happening only lazily.
            cleanupScheduler.shutdownNow();
        }
    }
}
