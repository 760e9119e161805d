/*
 * Keeps a fixed set of GraalJS contexts that share one Engine, and lends them one at a time to
 * caller-supplied actions. initialize builds the engine and a fixed thread pool wrapped by an SPI
 * provider. It then creates poolSize contexts on that pool and blocks until all of them are queued
 * in available. withContext takes a context from the queue and runs the action. On success the
 * context goes back to the queue; on failure it is closed and a replacement with the same index is
 * built on the executor. shutdown closes every context in allContexts, then the executor, then the
 * engine.
 */
package kd.ai.mindstack.script.pool;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import kd.ai.mindstack.agent.prompt.Prompt;
import kd.ai.mindstack.config.DefaultConfiguration;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.SystemMessage;
import kd.ai.mindstack.data.message.UserMessage;
import kd.ai.mindstack.script.bindings.ScriptAIMessage;
import kd.ai.mindstack.script.bindings.ScriptPrompt;
import kd.ai.mindstack.script.bindings.ScriptSystemMessage;
import kd.ai.mindstack.script.bindings.ScriptUserMessage;
import kd.ai.mindstack.script.callable.GraalCallableFactory;
import kd.ai.mindstack.script.engine.ScriptConfig;
import kd.ai.mindstack.script.engine.ScriptConsoleLogger;
import kd.ai.mindstack.script.export.ScriptBindingsExporter;
import kd.ai.mindstack.script.export.ScriptExport;
import kd.ai.mindstack.script.export.ScriptExportEntry;
import kd.ai.mindstack.script.export.ScriptExportRegistry;
import kd.ai.mindstack.script.export.ScriptMethodExport;
import kd.ai.mindstack.script.spi.ScriptExecutorProvider;
import kd.ai.mindstack.script.spi.ScriptExecutorProviderLoader;
import kd.ai.mindstack.thread.ThreadLocalSetter;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.PolyglotAccess;
import org.graalvm.polyglot.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A lazily created singleton; every volatile field below stays null until initialize runs, which
 * is why the getters check for null.
 */
public final class GraalJSContextPool {

    private static final Logger logger = LoggerFactory.getLogger(GraalJSContextPool.class);

    // ==================== 单例 ====================

    private static volatile GraalJSContextPool INSTANCE;
    /**
     * LOCK guards only the creation of INSTANCE; initialize and shutdown synchronize on the pool
     * instance itself.
     */
    private static final Object LOCK = new Object();

    // ==================== 成员变量 ====================

    private volatile Engine sharedEngine;
    /**
     * Holds the idle contexts. Its capacity is poolSize, and a borrowed context is absent from it
     * until withContext either offers it back or replaces it.
     */
    private volatile BlockingQueue<PooledContext> available;
    /**
     * Holds every live context, idle or borrowed, so that shutdown can close them all. Creation
     * and rebuild tasks change it from executor threads, so every access synchronizes on the list
     * itself.
     */
    private final List<PooledContext> allContexts = new ArrayList<>();
    private volatile ExecutorService sharedExecutor;
    private volatile PoolConfig poolConfig;
    private volatile ScriptConfig scriptConfig;
    /**
     * This flag is set only after all contexts are queued, and shutdown clears it again.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * This flag is set once and never cleared in this class. After shutdown, ensureInitialized
     * therefore rejects every call, even if initialize runs again.
     */
    private final AtomicBoolean shutdown = new AtomicBoolean(false);
    /**
     * Defines a global console whose methods forward to the logger member that initCoreBindings
     * puts into the bindings. String(msg) turns any JS value into text before it reaches Java.
     */
    private static final String CONSOLE_INIT_SCRIPT =
            "var console = {" +
            "  log: function(msg) { logger.info(String(msg)); }," +
            "  info: function(msg) { logger.info(String(msg)); }," +
            "  warn: function(msg) { logger.warn(String(msg)); }," +
            "  error: function(msg) { logger.error(String(msg)); }" +
            "};";

    // ==================== 预设变量重置脚本 ====================

    /**
     * 预设变量重置脚本：在 GraalJS Context 中为 Prompt / UserMessage / SystemMessage / AIMessage / console 注册入口函数。
     * <p>
     * <b>Context 池化环境下的使用规范：</b>
     * <ol>
     *   <li>池化 Context 在 {@link #createPooledContext} 中创建时已执行本脚本，预加载以上变量的入口函数</li>
     *   <li>复用 Context 时，如子脚本可能覆盖入口函数，应在每次 {@code eval} 子脚本前调用 {@code resetPresetVariables(context)} 重置</li>
     * </ol>
     */
    public static final String PRESET_VARIABLES_RESET_SCRIPT =
            // Prompt 入口函数：var Prompt = function(template) { return __promptFactory.create(template); };
            "var Prompt = function(template) { return __promptFactory.create(template); };\n" +
                    // UserMessage 入口函数：var UserMessage = function(text) { return __userMessageFactory.create(text); };
                    "var UserMessage = function(text) { return __userMessageFactory.create(text); };\n" +
                    // SystemMessage 入口函数：var SystemMessage = function(text) { return __systemMessageFactory.create(text); };
                    "var SystemMessage = function(text) { return __systemMessageFactory.create(text); };\n" +
                    // AIMessage 入口函数：var AIMessage = function(text) { return __aimessageFactory.create(text); };
                    "var AIMessage = function(text) { return __aimessageFactory.create(text); };\n" +
                    // console 入口函数
                    "var console = {" +
                    "  log: function(msg) { logger.info(String(msg)); }," +
                    "  info: function(msg) { logger.info(String(msg)); }," +
                    "  warn: function(msg) { logger.warn(String(msg)); }," +
                    "  error: function(msg) { logger.error(String(msg)); }" +
                    "};";

    /**
     * The constructor is private, so getInstance is the only way to obtain the pool.
     */
    private GraalJSContextPool() {
    }

    public static GraalJSContextPool getInstance() {
        // Double-checked locking. The volatile INSTANCE lets the unlocked first read see a fully
        // built object, and the second check under LOCK stops two threads that both saw null from
        // creating two pools.
        if (INSTANCE == null) {
            synchronized (LOCK) {
                if (INSTANCE == null) {
                    INSTANCE = new GraalJSContextPool();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Only the first call has any effect; later calls return silently, even with a different
     * config. poolConfig must be non-null because its pool size is read immediately. A concurrent
     * caller waits on the monitor and then leaves at the second check.
     */
    public void initialize(PoolConfig poolConfig, ScriptConfig scriptConfig) {
        if (initialized.get()) {
            return;
        }
        synchronized (this) {
            if (initialized.get()) {
                return;
            }
            this.poolConfig = poolConfig;
            // The resulting scriptConfig is read later by createPooledContext to decide the IO and
            // thread-creation permissions.
            this.scriptConfig = scriptConfig != null ? scriptConfig : ScriptConfig.DEFAULT;
            // All contexts are built on this single Engine, and shutdown closes it only after the
            // contexts.
            this.sharedEngine = Engine.newBuilder("js").build();

            // The threads are daemon threads, so the pool never keeps the JVM alive. They are
            // named graaljs-pool-0, graaljs-pool-1 and so on.
            ThreadFactory threadFactory = new ThreadFactoryBuilder()
                    .setNameFormat("graaljs-pool-%d")
                    .setDaemon(true)
                    .build();

            // The thread count equals the context count. For example, poolSize 4 gives 4 threads
            // and 4 contexts.
            ExecutorService rawExecutor = Executors.newFixedThreadPool(this.poolConfig.getPoolSize(), threadFactory);

            // 通过 SPI 加载 ScriptExecutorProvider，并由其包装原始 executor
            ScriptExecutorProvider provider = ScriptExecutorProviderLoader.load();
            // Every task below runs through the wrapped executor, not the raw one: context
            // creation, rebuilds and the submitWithContext tasks.
            this.sharedExecutor = provider.wrapExecutor(rawExecutor);

            this.available = new LinkedBlockingQueue<>(this.poolConfig.getPoolSize());

            // The latch needs one count per context. The caller is released only when every
            // creation task has reached countDown.
            CountDownLatch latch = new CountDownLatch(this.poolConfig.getPoolSize());
            AtomicReference<Throwable> failure = new AtomicReference<>();

            for (int i = 0; i < this.poolConfig.getPoolSize(); i++) {
                final int contextIndex = i;
                // Each context is created on a pool thread rather than the calling thread. The
                // thread-local state from ThreadLocalSetterWrapper is in place during creation and
                // is removed afterwards.
                this.sharedExecutor.submit(() -> {
                    ThreadLocalSetterWrapper setter = new ThreadLocalSetterWrapper();
                    setter.set();
                    try {
                        PooledContext pooled = createPooledContext(contextIndex);
                        synchronized (allContexts) {
                            allContexts.add(pooled);
                        }
                        // The queue capacity equals the number of creation tasks, so this offer
                        // always has room.
                        available.offer(pooled);
                    } catch (Throwable e) {
                        failure.compareAndSet(null, e);
                    } finally {
                        setter.remove();
                        // A failed creation counts down too; its exception is thrown to the
                        // caller below instead of a timeout.
                        latch.countDown();
                    }
                });
            }

            try {
                // The caller waits at most 60 seconds. On a failed creation, timeout or interrupt,
                // initialized stays false, so ensureInitialized keeps rejecting callers.
                if (!latch.await(60, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("等待 Context 池初始化超时");
                }
                if (failure.get() != null) {
                    throw new IllegalStateException("Context 池初始化失败", failure.get());
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the exception is thrown, so code further
                // up can still see the interrupt.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Context 池初始化被中断", e);
            }

            // Setting this only after every context is queued means no caller can get past
            // ensureInitialized while the queue is still filling.
            initialized.set(true);
            logger.info("GraalJS Context 池初始化完成，共 {} 个 context", this.poolConfig.getPoolSize());
        }
    }

    /**
     * Uses the configured maxWaitMillis as the wait for a free context, which is 30000 ms unless
     * the builder set another value.
     */
    public <T> T withContext(ContextAction<T> action) throws Exception {
        ensureInitialized();
        return withContext(poolConfig.getMaxWaitMillis(), action);
    }

    /**
     * Lends one context for the duration of the action. The action must not keep the context or
     * bindings after it returns, because the same objects go to the next borrower.
     */
    public <T> T withContext(long timeoutMs, ContextAction<T> action) throws Exception {
        ensureInitialized();

        // A timeout of zero is allowed and means poll without waiting, so the call fails at once
        // when every context is busy.
        if (timeoutMs < 0) {
            throw new IllegalArgumentException("timeoutMs must be non-negative: " + timeoutMs);
        }

        // poll returns null when the time runs out; that null becomes the TimeoutException below.
        PooledContext pooled = available.poll(timeoutMs, TimeUnit.MILLISECONDS);
        if (pooled == null) {
            throw new TimeoutException("在 " + timeoutMs + "ms 内没有可用的 context");
        }

        // success becomes true only when the action returns normally. An exception, or an Error
        // (which the catch below does not log), leaves it false, and the finally block then
        // discards the context.
        boolean success = false;
        try {
            T result = action.apply(pooled.context, pooled.bindings);
            success = true;  // Mark success AFTER action completes
            return result;
        } catch (Exception e) {
            logger.error("Script execution failed in Context #{}, triggering rebuild. Error: {}", 
                        pooled.index, e.getMessage());
            throw e;
        } finally {
            // A context that is returned keeps whatever globals the action defined, which is why
            // resetPresetVariables exists. A failed context is never reused. Its replacement
            // arrives asynchronously, so getAvailableCount may briefly read lower than the pool
            // size.
            if (success) {
                // Success: return context to pool
                available.offer(pooled);
            } else {
                // Failure: destroy and rebuild asynchronously
                destroyAndRecreateContext(pooled);
            }
        }
    }

    /**
     * 使用默认超时时间提交脚本执行到内部 executor。
     * <p>
     * 本方法将业务逻辑提交到内部 {@code sharedExecutor} 中运行：
     * <ul>
     *   <li>同步等待结果，异常以 {@link RuntimeException} 形式抛出</li>
     *   <li>使用池配置中的 {@code maxWaitMillis} 作为获取 context 的默认超时</li>
     * </ul>
     *
     * @param action 脚本执行逻辑，入参为当前分配到的 GraalJS Context 与预定义 Bindings
     * @return 脚本执行结果
     */
    public <T> T submitWithContext(ContextAction<T> action) {
        // Runs withContext on a pool thread and blocks the caller until it finishes; only the wait
        // for a context is bounded. For example, an IOException("x") is wrapped inside the task.
        // It is then wrapped again below, with the message taken from the inner wrapper, i.e.
        // "java.io.IOException: x".
        ensureInitialized();
        // The wrapper is made on the calling thread, so the task carries the caller's configuration.
        // It is set on the pool thread and removed in finally so that a reused thread carries
        // nothing into its next task.
        ThreadLocalSetterWrapper setter = new ThreadLocalSetterWrapper();
        try {
            return sharedExecutor.submit(() -> {
                setter.set();
                try {
                    return withContext(action);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                } finally {
                    setter.remove();
                }
            }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("执行被中断", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw new RuntimeException("执行失败: " + (cause != null ? cause.getMessage() : e.getMessage()),
                    cause != null ? cause : e);
        } catch (RejectedExecutionException e) {
            throw new IllegalStateException("Executor 拒绝任务", e);
        }
    }

    /**
     * 使用显式超时时间提交脚本执行到内部 executor。
     * <p>
     * 超时时抛出 {@link TimeoutException}，其他异常以 {@link RuntimeException} 形式抛出。
     *
     * @param action     脚本执行逻辑
     * @param timeoutMs  超时时间（毫秒）
     * @return 脚本执行结果
     */
    public <T> T submitWithContext(ContextAction<T> action, long timeoutMs) throws TimeoutException {
        // timeoutMs bounds two separate waits: the wait for a context inside the task, and the
        // caller's wait for the task result. The Future is not cancelled when the caller times
        // out, so the task still finishes on its own and returns or rebuilds its context.
        ensureInitialized();
        // The wrapper is made on the calling thread, so the task carries the caller's configuration.
        ThreadLocalSetterWrapper setter = new ThreadLocalSetterWrapper();
        try {
            return sharedExecutor.submit(() -> {
                setter.set();
                try {
                    return withContext(timeoutMs, action);
                } finally {
                    setter.remove();
                }
            }).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // A new TimeoutException replaces the one from Future.get, carrying the timeout value
            // in its message and no cause.
            throw new TimeoutException("执行在 " + timeoutMs + "ms 后超时");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("执行被中断", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw new RuntimeException("执行失败: " + (cause != null ? cause.getMessage() : e.getMessage()),
                    cause != null ? cause : e);
        } catch (RejectedExecutionException e) {
            throw new IllegalStateException("Executor 拒绝任务", e);
        }
    }

    /**
     * Each call returns a new factory bound to the given context.
     */
    public GraalCallableFactory createCallableFactory(Context context) {
        return new GraalCallableFactory(context);
    }

    /**
     * 重置 Context 中的预设变量入口函数。
     * <p>
     * 池化 Context 在初始化时已通过 {@link #createPooledContext} 预加载
     * Prompt / UserMessage / SystemMessage / AIMessage / console 的入口函数。
     * 当子脚本可能通过 {@code var Xxx = ...} 覆盖这些入口函数时，
     * 在 {@code eval} 子脚本前必须调用此方法重置。
     * <p>
     * 底层依赖池化 Context 在创建时通过 {@code bindings.putMember} 预先挂载的
     * {@code __promptFactory}、{@code __userMessageFactory} 等底层工厂对象。
     *
     * @param context 需要重置预设变量的 GraalJS Context
     * @see #PRESET_VARIABLES_RESET_SCRIPT
     */
    public void resetPresetVariables(Context context) {
        // The script calls the __promptFactory, __userMessageFactory, __systemMessageFactory,
        // __aimessageFactory and logger members that initCoreBindings installs, so those members
        // must be present in the context.
        context.eval("js", PRESET_VARIABLES_RESET_SCRIPT);
    }

    public void shutdown() {
        // compareAndSet lets only the first caller do the work. Later or concurrent callers return
        // at once, possibly before the first caller has finished. Taking the monitor also makes
        // shutdown wait for an initialize that is still running.
        if (shutdown.compareAndSet(false, true)) {
            synchronized (this) {
                logger.info("正在关闭 GraalJS Context 池...");
                synchronized (allContexts) {
                    for (PooledContext pooled : allContexts) {
                        try {
                            // close(true) cancels any execution still running, so contexts
                            // currently lent out are closed under their users.
                            pooled.context.close(true);
                        } catch (Exception e) {
                            logger.warn("关闭 Context 时出错", e);
                        }
                    }
                    allContexts.clear();
                }
                if (available != null) {
                    available.clear();
                }
                if (sharedExecutor != null) {
                    // The executor gets 10 seconds to finish queued tasks, such as pending
                    // rebuilds, before shutdownNow interrupts it.
                    sharedExecutor.shutdown();
                    try {
                        if (!sharedExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                            sharedExecutor.shutdownNow();
                        }
                    } catch (InterruptedException e) {
                        sharedExecutor.shutdownNow();
                        Thread.currentThread().interrupt();
                    }
                }
                // The engine is closed last, after every context built on it.
                if (sharedEngine != null) {
                    try {
                        sharedEngine.close();
                    } catch (Exception e) {
                        logger.warn("关闭共享 Engine 时出错", e);
                    }
                }
                // initialized is cleared, but the shutdown flag stays set, so the pool remains
                // unusable.
                initialized.set(false);
                logger.info("GraalJS Context 池已关闭");
            }
        }
    }

    public boolean isInitialized() {
        return initialized.get();
    }

    public boolean isShutdown() {
        return shutdown.get();
    }

    /**
     * Returns the number of idle contexts right now; it is 0 before initialize.
     */
    public int getAvailableCount() {
        return available != null ? available.size() : 0;
    }

    public int getPoolSize() {
        return poolConfig != null ? poolConfig.getPoolSize() : 0;
    }

    private void ensureInitialized() {
        // Every public entry point that touches contexts goes through this check, so it covers
        // both "not yet initialized" and "already shut down".
        if (!initialized.get() || shutdown.get()) {
            throw new IllegalStateException("Context 池未初始化或已关闭");
        }
    }

    /**
     * Destroys a corrupted Context and recreates it asynchronously on the shared executor.
     * If the executor rejects the task, the Context is closed synchronously and the pool shrinks.
     *
     * @param pooled The corrupted Context to destroy and replace
     */
    private void destroyAndRecreateContext(PooledContext pooled) {
        try {
            // The replacement is built on the executor, so the borrower's thread returns its
            // exception without waiting for a new context.
            sharedExecutor.submit(() -> {
                // Double-check shutdown state to prevent orphaned Contexts
                if (shutdown.get()) {
                    logger.info("Pool is shutting down, skipping Context #{} rebuild", pooled.index);
                    try {
                        pooled.context.close(true);
                    } catch (Exception closeEx) {
                        logger.warn("Error closing Context #{}", pooled.index, closeEx);
                    }
                    return;
                }

                // First, close the corrupted Context
                try {
                    pooled.context.close(true);
                } catch (Exception closeEx) {
                    logger.warn("Error closing corrupted Context #{}", pooled.index, closeEx);
                }

                // Then, recreate a fresh Context
                ThreadLocalSetterWrapper setter = new ThreadLocalSetterWrapper();
                setter.set();
                try {
                    // The replacement reuses the old index, so log lines for one slot keep the
                    // same number across rebuilds.
                    PooledContext newPooled = createPooledContext(pooled.index);
                    synchronized (allContexts) {
                        // Both the removal and the addition happen under one lock, so shutdown
                        // never sees the slot missing or counted twice.
                        allContexts.remove(pooled);
                        allContexts.add(newPooled);
                    }
                    available.offer(newPooled);
                    logger.info("Context #{} rebuilt successfully", pooled.index);
                } catch (Exception rebuildEx) {
                    // Remove the corrupted Context from allContexts
                    int totalCount;
                    synchronized (allContexts) {
                        allContexts.remove(pooled);
                        totalCount = allContexts.size();
                    }
                    int availableCount = available.size();
                    
                    // The pool shrinks when a rebuild fails. For example, with poolSize 4, one
                    // failed rebuild leaves total 3, which is below 4, so the degraded message is
                    // logged. The slot is never retried.
                    if (totalCount < poolConfig.getPoolSize()) {
                        logger.error("[POOL_DEGRADED] Context #{} rebuild failed. Pool reduced: expected={}, actual={}, available={}",
                                    pooled.index, poolConfig.getPoolSize(), totalCount, availableCount, rebuildEx);
                    } else {
                        logger.error("Failed to rebuild Context #{}. Pool state: available={}, total={}",
                                    pooled.index, availableCount, totalCount, rebuildEx);
                    }
                } finally {
                    setter.remove();
                }
            });
        } catch (RejectedExecutionException e) {
            // Async task rejected - shrink the pool instead of failing
            int totalCount;
            // The context is dropped from allContexts here, because no task will ever put a
            // replacement back for it.
            synchronized (allContexts) {
                allContexts.remove(pooled);
                totalCount = allContexts.size();
            }
            int availableCount = available.size();
            
            logger.error("[POOL_DEGRADED] Context #{} rebuild rejected by executor. Pool reduced: expected={}, actual={}, available={}",
                        pooled.index, poolConfig.getPoolSize(), totalCount, availableCount, e);
            
            // Fallback: close Context synchronously
            try {
                pooled.context.close(true);
            } catch (Exception closeEx) {
                logger.warn("Error closing corrupted Context #{} synchronously", pooled.index, closeEx);
            }
        }
    }

    private PooledContext createPooledContext(int index) {
        // Each context shares the engine and gets host access, a class-name allowlist, IO and
        // thread rights from scriptConfig, and no access to other languages.
        Context.Builder builder = Context.newBuilder("js")
                .engine(sharedEngine)
                .allowHostAccess(createHostAccess())
                .allowHostClassLookup(new ScriptClassNameLookup())
                .allowIO(scriptConfig.isAllowIO())
                .allowCreateThread(scriptConfig.isAllowCreateThread())
                .allowPolyglotAccess(PolyglotAccess.NONE);

        Context context = builder.build();
        Value bindings = context.getBindings("js");

        // Installs the export wrappers and the factory and logger members that the entry functions
        // defined in the next scripts call.
        initCoreBindings(context, bindings);
        // 为每个池化 context 初始化 console 全局别名，确保脚本中可直接使用 console.warn/console.error 记录错误
        context.eval("js", CONSOLE_INIT_SCRIPT);
        // The pre-script is PRESET_VARIABLES_RESET_SCRIPT, which defines console again, replacing
        // the object just created with an identical one. It also adds the Prompt and message entry
        // functions.
        String preScript = getPreScript();
        if (preScript != null && !preScript.isEmpty()) {
            context.eval("js", preScript);
        }

        PooledContext pooled = new PooledContext();
        pooled.context = context;
        pooled.bindings = bindings;
        pooled.index = index;

        logger.debug("已创建池化 Context #{}", index);
        return pooled;
    }

    /**
     * Every auto-registered export gets a generated JS wrapper evaluated in the context. A wrapper
     * that fails is logged and skipped, so the context is still created without that namespace.
     */
    private void initCoreBindings(Context context, Value bindings) {
        // 使用 ScriptExportRegistry 动态注册所有自动注册的 namespace
        for (ScriptExportEntry entry : ScriptExportRegistry.getAllExports()) {
            if (!entry.isAutoRegister()) {
                continue;
            }
            String namespace = entry.getNamespace();
            try {
                String wrapper = ScriptBindingsExporter.generateJavaScriptWrapper(entry);
                context.eval("js", wrapper);
                logger.debug("已为池化 Context 初始化 {} 命名空间 (wrapper)", namespace);
            } catch (Exception e) {
                logger.warn("初始化 {} 的 bindings 失败: {}", namespace, e.getMessage(), e);
            }
        }

        // 注册底层工厂对象（供 Prompt / UserMessage / SystemMessage / AIMessage / console 的入口函数调用）
        bindings.putMember("__promptFactory", new PromptFactory());
        bindings.putMember("__userMessageFactory", new UserMessageFactory());
        bindings.putMember("__systemMessageFactory", new SystemMessageFactory());
        bindings.putMember("__aimessageFactory", new AIMessageFactory());
        // __callableFactory is the placeholder whose isCallable always returns false.
        bindings.putMember("__callableFactory", new PlaceholderCallableFactory());
        // logger is the global that the console functions call. It wraps an SLF4J logger named
        // after this class, so script output appears under this class's name.
        bindings.putMember("logger", new ScriptConsoleLogger(LoggerFactory.getLogger(GraalJSContextPool.class)));
    }

    /**
     * Starting from EXPLICIT, scripts can reach only members annotated with ScriptExport or
     * ScriptMethodExport, plus Map, List and array access. That is why each factory method below
     * carries ScriptMethodExport.
     */
    private HostAccess createHostAccess() {
        return HostAccess.newBuilder(HostAccess.EXPLICIT)
                .allowAccessAnnotatedBy(ScriptExport.class)
                .allowAccessAnnotatedBy(ScriptMethodExport.class)
                .allowMapAccess(true)
                .allowListAccess(true)
                .allowArrayAccess(true)
                .build();
    }

    /**
     * Allowlist for Java class lookups from scripts. It accepts anything under the
     * kd.ai.mindstack. prefix, plus the listed java.lang and java.util types by exact name. For
     * example, java.util.HashSet is refused.
     */
    private static class ScriptClassNameLookup implements Predicate<String> {
        @Override
        public boolean test(String className) {
            if (className.startsWith("kd.ai.mindstack.")) {
                return true;
            }
            if (className.equals("java.lang.String") ||
                    className.equals("java.lang.Integer") ||
                    className.equals("java.lang.Long") ||
                    className.equals("java.lang.Double") ||
                    className.equals("java.lang.Boolean") ||
                    className.equals("java.lang.Math") ||
                    className.equals("java.lang.Object") ||
                    className.equals("java.lang.Number")) {
                return true;
            }
            if (className.equals("java.util.List") ||
                    className.equals("java.util.ArrayList") ||
                    className.equals("java.util.HashMap") ||
                    className.equals("java.util.LinkedHashMap") ||
                    className.equals("java.util.Map") ||
                    className.equals("java.util.Collection")) {
                return true;
            }
            return false;
        }
    }

    /**
     * 获取池化 Context 初始化时注册入口函数的脚本。
     * <p>
     * 该脚本在 {@link #createPooledContext(int)} 内部通过 {@code context.eval} 执行，
     * 注册 Prompt / UserMessage / SystemMessage / AIMessage / console 的入口函数。
     *
     * @return 注册入口函数的 JavaScript 脚本
     */
    private static String getPreScript() {
        // Returning the same constant means that creation and resetPresetVariables evaluate
        // identical text.
        return PRESET_VARIABLES_RESET_SCRIPT;
    }

    // ==================== 消息工厂（高级版） ====================

    /**
     * 高级版消息工厂：返回 ScriptUserMessage 包装器。
     */
    public static class UserMessageFactory {
        /**
         * Scripts call this through the UserMessage entry function and receive the
         * ScriptUserMessage wrapper, not the UserMessage itself.
         */
        @ScriptMethodExport
        public Object create(String text) {
            UserMessage msg = new UserMessage(text);
            return new ScriptUserMessage(msg);
        }
    }

    /**
     * 高级版消息工厂：返回 ScriptSystemMessage 包装器。
     */
    public static class SystemMessageFactory {
        @ScriptMethodExport
        public Object create(String text) {
            SystemMessage msg = new SystemMessage(text);
            return new ScriptSystemMessage(msg);
        }
    }

    /**
     * 高级版消息工厂：返回 ScriptAIMessage 包装器。
     */
    public static class AIMessageFactory {
        @ScriptMethodExport
        public Object create(String text) {
            // The message is built with AIMessage.fromText, whereas the other factories call a
            // constructor.
            AIMessage msg = AIMessage.fromText(text);
            return new ScriptAIMessage(msg);
        }
    }

    // ==================== Prompt 工厂 ====================

    /**
     * Prompt 工厂：返回 ScriptPrompt 包装器。
     */
    public static class PromptFactory {
        @ScriptMethodExport
        public Object create(String template) {
            // The template is passed through unchanged; scripts reach it through the Prompt entry
            // function and receive the ScriptPrompt wrapper.
            Prompt prompt = new Prompt(template);
            return new ScriptPrompt(prompt);
        }
    }

    // ==================== 池化 Context ====================

    private static class PooledContext {
        /**
         * The bindings are the context's js bindings, cached when the context is created. The
         * index is the slot number and survives rebuilds.
         */
        Context context;
        Value bindings;
        int index;
    }

    // ==================== ThreadLocal 包装器 ====================

    /**
     * ThreadLocal 包装器。
     * <p>
     * 委托给 {@link DefaultConfiguration#commonThreadLocalSetter()}，
     * 未获取到配置时不做任何操作。
     */
    private static class ThreadLocalSetterWrapper {
        private final ThreadLocalSetter setter;

        /**
         * The configuration is read when the wrapper is constructed. A wrapper is made per task,
         * so each task picks up the current configuration, and nothing happens when none is set.
         */
        ThreadLocalSetterWrapper() {
            DefaultConfiguration config = DefaultConfiguration.get();
            this.setter = config != null ? config.commonThreadLocalSetter() : null;
        }

        /**
         * Callers pair set with remove in a finally block, so thread-local state never outlives
         * one task on a pooled thread.
         */
        void set() {
            if (setter != null) {
                setter.set();
            }
        }

        void remove() {
            if (setter != null) {
                setter.remove();
            }
        }
    }

    // ==================== 内部接口 ====================

    @FunctionalInterface
    public interface ContextAction<T> {
        /**
         * The action may throw any exception. A throw makes withContext discard the context and
         * rebuild it instead of returning it to the pool.
         */
        T apply(Context context, Value bindings) throws Exception;
    }

    /**
     * 占位 Callable 工厂类，以 {@code __callableFactory} 注册到池化 Context，isCallable 始终返回 false。
     */
    public static class PlaceholderCallableFactory {
        @ScriptMethodExport
        public boolean isCallable(Object obj) {
            return false;
        }
    }
}
