/*
 * Runs a set of collectors on a scheduled thread pool, one fixed-delay task per collector,
 * scheduled from the constructor. A static flag allows one live instance per JVM: the constructor
 * claims it with a compare-and-set, and only clearInstance releases it, not close. Each task
 * catches anything its collector throws and hands it to the error callback, which keeps the task
 * scheduled; close stops all tasks by shutting the executor down.
 */
package com.belritia.collection.instr.jvm;

import com.belritia.collection.instr.MetricsClient;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * <p>Collects metrics from the JVM at a regular reporting interval and sends them
 * to an external system via a {@link MetricsClient}.
 */
public class JvmMetrics implements AutoCloseable {

    /**
     * Set by the first successful claim in the constructor; a second construction throws
     * IllegalStateException until clearInstance resets it.
     */
    private static final AtomicBoolean INSTANTIATED = new AtomicBoolean();

    private final MetricsClient client;
    private final long reportingIntervalMillis;
    private final Consumer<Throwable> errorCallback;
    private final ScheduledExecutorService executor;
    private final JvmMetricsCollector[] collectors;

    /**
     * Builds a pool of workerThreads core threads, each made daemon by WorkerThreadFactory.
     */
    JvmMetrics(MetricsClient client, final Consumer<Throwable> errorCallback, final long reportingIntervalMillis, final int workerThreads, JvmMetricsCollector... collectors){
        this(client, errorCallback, reportingIntervalMillis, Executors.newScheduledThreadPool(workerThreads, new WorkerThreadFactory()), collectors);
    }

    JvmMetrics(final MetricsClient client,
               final Consumer<Throwable> errorCallback,
               final long reportingIntervalMillis,
               final ScheduledExecutorService executor,
               JvmMetricsCollector... collectors){
        // Claimed atomically, so of two threads constructing at once only one gets past this
        // check.
        if (!INSTANTIATED.compareAndSet(false, true)){
            throw new IllegalStateException(String.format("An instance of %s already exists. There can only be one instance in the JVM.", getClass().getSimpleName()));
        }
        this.client = client;
        this.reportingIntervalMillis = reportingIntervalMillis;
        this.errorCallback = errorCallback;
        this.executor = executor;
        this.collectors = collectors;
        // Because the initial delay equals the interval, each collector first runs one full
        // interval after construction.
        start();
    }

    private void start(){
        try {
            for (final JvmMetricsCollector collector : collectors){
                // Catching Throwable matters: an exception escaping a fixed-delay task would
                // suppress all of its later runs.
                final Runnable r = () -> {
                    try {
                        collector.collect();
                    } catch (Throwable t) {
                        errorCallback.accept(t);
                    }
                };

                // Fixed delay counts from the end of one run to the start of the next, so a slow
                // collect stretches the period instead of overlapping itself; a 10000 ms interval
                // with a 200 ms collect gives runs about 10200 ms apart.
                executor.scheduleWithFixedDelay(r,
                        reportingIntervalMillis,
                        reportingIntervalMillis,
                        TimeUnit.MILLISECONDS);
            }
        } catch (Throwable t){
            // Reached when scheduling fails, e.g. a rejected task on a shut-down executor;
            // collectors after the failing one are then not scheduled.
            errorCallback.accept(t);
        }
    }

    /**
     * <p>Stops any executing task and shuts down the worker threads of the instance.
     *
     * <p>Once closed, {@code JvmMetrics} may not be reopened.
     */
    @Override
    public void close(){
        // Interrupts running collects and drops all pending runs; the executor cannot be restarted
        // afterwards.
        this.executor.shutdownNow();
    }

    /**
     * Collapses collectors to their classes, so two instances of one class appear once.
     */
    Set<Class<? extends JvmMetricsCollector>> getCollectors(){
        return Arrays.stream(collectors)
                .map(JvmMetricsCollector::getClass)
                .collect(Collectors.toSet());
    }

    MetricsClient getClient() {
        return client;
    }

    long getReportingIntervalMillis() {
        return reportingIntervalMillis;
    }

    public static void clearInstance() {
        INSTANTIATED.set(false);
    }

    private static final class WorkerThreadFactory implements ThreadFactory {

        private static final AtomicInteger COUNTER = new AtomicInteger();

        @Override
        public Thread newThread(final Runnable r) {
            // The counter is static, so names keep rising across pools: JvmMetrics-0,
            // JvmMetrics-1, and so on.
            final Thread t = new Thread(r, String.format("%s-%d", JvmMetrics.class.getSimpleName(), COUNTER.getAndIncrement()));
            t.setDaemon(true); // the worker thread should never keep the JVM alive
            return t;
        }
    }
}
