/*
 * Decouples metric producers from a slower collector: collect only enqueues the tag map, and one
 * background thread started by the constructor drains the queue and hands each map to the wrapped
 * delegate in arrival order; a metric the delegate fails on is logged and skipped. Shutdown clears
 * the running flag and stops the executor from taking new tasks; the delegate is shut down once
 * the queue is drained.
 */
package kd.ai.mindstack.observation.collector;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.ai.mindstack.observation.log.Logable;

public class AsyncMetricCollector implements MetricCollector, Logable {
    /**
     * Created without a capacity, so collect does not block waiting for space.
     */
    private final BlockingQueue<Map<String, Object>> queue = new LinkedBlockingQueue<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setName(AsyncMetricCollector.class.getSimpleName());
        // Daemon, so the worker thread does not keep the JVM alive.
        t.setDaemon(true);
        return t;
    });
    private final MetricCollector delegate;
    private volatile boolean running = true;

    public AsyncMetricCollector(MetricCollector delegate) {
        this.delegate = delegate;
        executor.submit(this::processLoop);
    }

    @Override
    public void collect(Map<String, Object> metricTags) {
        queue.offer(metricTags);
    }

    private void processLoop() {
        // After shutdown the loop keeps polling until the queue is empty; the one-second poll
        // timeout lets it notice the flag change even when nothing arrives.
        while (running || !queue.isEmpty()) {
            try {
                Map<String, Object> metric = queue.poll(1, TimeUnit.SECONDS);
                if (metric != null) {
                    delegate.collect(metric);
                }
            } catch (InterruptedException e) {
                break;
            } catch (RuntimeException e) {
                logger.warn("Metric collector {} failed on a metric", delegate, e);
            }
        }
        delegate.shutdown();
    }

    @Override
    public void shutdown() {
        running = false;
        executor.shutdown();
    }
}
