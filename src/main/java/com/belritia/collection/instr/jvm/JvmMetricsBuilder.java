package com.belritia.collection.instr.jvm;

import com.belritia.collection.instr.MetricsClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * <p>Builds a {@link JvmMetrics} instance and orchestrates the process of collecting metrics
 * from the JVM at a regular interval and sending them to an external system via a {@link MetricsClient}.
 */
public final class JvmMetricsBuilder {

    private static final long DEFAULT_REPORTING_INTERVAL = 10000;
    private static final int DEFAULT_WORKER_THREADS = 2;

    /**
     * Keyed by collector class, so each kind is held once and the first one added wins.
     */
    private final Map<Class<?>, JvmMetricsCollector> collectors = new HashMap<>();
    /**
     * A single supplier is shared by every built-in collector this builder creates.
     */
    private final MXBeanSupplier mxBeanSupplier = new MXBeanSupplier();

    private MetricsClient client;
    /**
     * No-op by default, so errors are dropped unless a callback is set.
     */
    private Consumer<Throwable> errorCallback = t -> {};
    private long reportingIntervalMillis = DEFAULT_REPORTING_INTERVAL;
    private int workerThreads = DEFAULT_WORKER_THREADS;

    /**
     * <p>Sets the client used to send metrics to an external system.
     *
     * @param client    The client to send metrics to an external system.
     * @return  This instance for chaining.
     */
    public JvmMetricsBuilder client(final MetricsClient client){
        Objects.requireNonNull(client, "client must not be null");
        this.client = client;
        return this;
    }

    /**
     * <p>Collects metrics related to the JVM's memory.
     *
     * @return  This instance for chaining.
     * @see JvmConstants.MetricNames#MEMORY_USED
     * @see JvmConstants.MetricNames#MEMORY_COMMITTED
     * @see JvmConstants.MetricNames#MEMORY_MAX
     * @see JvmConstants.MetricNames#MEMORY_POOL_USED
     * @see JvmConstants.MetricNames#MEMORY_POOL_COMMITTED
     * @see JvmConstants.MetricNames#MEMORY_POOL_MAX
     * @see JvmConstants.MetricNames#BUFFER_POOL_USED
     * @see JvmConstants.MetricNames#BUFFER_POOL_CAPACITY
     * @see JvmConstants.MetricNames#BUFFER_POOL_COUNT
     * @see JvmConstants.MetricNames#GC_COUNT
     * @see JvmConstants.MetricNames#GC_TIME
     */
    public JvmMetricsBuilder collectMemoryMetrics(){
        // The collector captures client and errorCallback as they are now. Call client() and
        // errorCallback() before this method, or the collector keeps the earlier values.
        addCollector(new JvmMemoryCollector(client, errorCallback, mxBeanSupplier));
        return this;
    }

    /**
     * <p>Collects metrics related to the JVM's threading.
     *
     * @return  This instance for chaining.
     * @see JvmConstants.MetricNames#THREADS
     * @see JvmConstants.MetricNames#THREADS_DAEMON
     * @see JvmConstants.MetricNames#THREADS_PEAK
     * @see JvmConstants.MetricNames#THREADS_STARTED
     * @see JvmConstants.MetricNames#THREADS_DEADLOCKED
     * @see JvmConstants.MetricNames#THREADS_MONITOR_DEADLOCKED
     * @see JvmConstants.MetricNames#THREADS_STATE
     */
    public JvmMetricsBuilder collectThreadMetrics(){
        // Same ordering rule as collectMemoryMetrics: set the client and callback first.
        addCollector(new JvmThreadCollector(client, errorCallback, mxBeanSupplier));
        return this;
    }

    /**
     * <p>Collects metrics related to the JVM's runtime.
     *
     * @return  This instance for chaining.
     * @see JvmConstants.MetricNames#RUNTIME_UPTIME
     * @see JvmConstants.MetricNames#RUNTIME_START_TIME
     * @see JvmConstants.MetricNames#RUNTIME_NAME
     * @see JvmConstants.MetricNames#RUNTIME_VM_NAME
     * @see JvmConstants.MetricNames#RUNTIME_VM_VENDOR
     * @see JvmConstants.MetricNames#RUNTIME_VM_VERSION
     * @see JvmConstants.MetricNames#RUNTIME_VM_SPEC_NAME
     * @see JvmConstants.MetricNames#RUNTIME_VM_SPEC_VENDOR
     * @see JvmConstants.MetricNames#RUNTIME_VM_SPEC_VERSION
     */
    public JvmMetricsBuilder collectRuntimeMetrics(){
        // Same ordering rule as collectMemoryMetrics: set the client and callback first.
        addCollector(new JvmRuntimeCollector(client, errorCallback, mxBeanSupplier));
        return this;
    }

    /**
     * <p>Collects metrics related to the JVM's operating system.
     *
     * @return  This instance for chaining.
     * @see JvmConstants.MetricNames#OS_NAME
     * @see JvmConstants.MetricNames#OS_ARCH
     * @see JvmConstants.MetricNames#OS_VERSION
     * @see JvmConstants.MetricNames#OS_AVAILABLE_PROC
     * @see JvmConstants.MetricNames#OS_LOAD_AVG
     */
    public JvmMetricsBuilder collectOperatingSystemMetrics(){
        // Same ordering rule as collectMemoryMetrics: set the client and callback first.
        addCollector(new JvmOsCollector(client, errorCallback, mxBeanSupplier));
        return this;
    }

    /**
     * <p>Adds a custom {@code JvmMetricsCollector} to collect metrics.
     *
     * <p>A collector whose class has already been added is ignored.
     *
     * @param collector The collector for gathering custom metrics.
     * @return  This instance for chaining.
     */
    public JvmMetricsBuilder addCollector(final JvmMetricsCollector collector){
        // Adding a second instance of an already-present class does nothing, even if that instance
        // is configured differently.
        collectors.putIfAbsent(collector.getClass(), collector);
        return this;
    }

    /**
     * <p>Sets the reporting interval for metrics. This is the frequency that metrics are collected
     * and sent to the client.
     *
     * @param reportingInterval The reporting interval. This value must be 1 second or greater.
     * @param timeUnit          The {@code TimeUnit} that {@code reportingInterval} represents.
     * @return  This instance for chaining.
     */
    public JvmMetricsBuilder reportingInterval(final long reportingInterval, final TimeUnit timeUnit){
        // The conversion truncates, so 1999999 microseconds becomes 1999 ms and is accepted, while
        // 999999 microseconds becomes 999 ms and is rejected. (1, SECONDS) gives exactly 1000 and
        // is accepted.
        final long millis = TimeUnit.MILLISECONDS.convert(reportingInterval, timeUnit);
        if (millis < 1000){
            throw new IllegalArgumentException("reportingInterval must be 1 second or greater");
        }

        this.reportingIntervalMillis = millis;
        return this;
    }

    /**
     * <p>Sets the number of worker threads used to collect and report on metrics.
     *
     * @param count The number of worker threads. This value must be greater than zero.
     *
     * @return  This instance for chaining.
     */
    public JvmMetricsBuilder workerThreads(final int count){
        if (count < 1){
            throw new IllegalArgumentException("count must be greater than zero");
        }

        workerThreads = count;
        return this;
    }

    /**
     * <p>Sets an error callback to be notified when errors are encountered during metrics
     * collection or sending. By default, errors are ignored.
     *
     * @param callback  The callback to set.
     *
     * @return  This instance for chaining.
     */
    public JvmMetricsBuilder errorCallback(final Consumer<Throwable> callback){
        Objects.requireNonNull(callback, "callback must not be null");
        this.errorCallback = callback;
        return this;
    }

    /**
     * <p>Creates and starts a new {@code JvmMetrics} instance with the parameters
     * in this builder.
     *
     * @return  A new {@code JvmMetrics} instance.
     */
    public JvmMetrics build(){
        // Checked here because every collector and the scheduled tasks need a client.
        if (client == null){
            throw new IllegalArgumentException("client has not been configured");
        }

        // With no collectors requested, all four built-in kinds are added. They are created now,
        // after the client check, so they hold the configured client.
        if (collectors.size() == 0){
            collectMemoryMetrics();
            collectOperatingSystemMetrics();
            collectRuntimeMetrics();
            collectThreadMetrics();
        }

        // The constructor starts scheduling at once and throws IllegalStateException if another
        // instance exists in the JVM. Collector order follows the HashMap and is not fixed.
        return new JvmMetrics(client, errorCallback, reportingIntervalMillis, workerThreads, collectors.values().toArray(new JvmMetricsCollector[0]));
    }
}
