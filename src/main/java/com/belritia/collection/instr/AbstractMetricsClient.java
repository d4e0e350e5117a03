package com.belritia.collection.instr;

import com.belritia.collection.datamodel.Severity;
import com.belritia.collection.datamodel.Unit;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.stream.Collectors;

/**
 * Abstract implementation of {@link MetricsClient}.
 * This provides guard clauses, error handling and gauge sampling.
 */
public abstract class AbstractMetricsClient implements MetricsClient {

    /**
     * Shared by every client instance for naming executor threads.
     */
    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();

    /**
     * A collection of dimensions representing the absence thereof.
     */
    protected static final Set<Dimension> NO_DIMENSIONS = Collections.emptySet();

    /**
     * The ScheduledExecutorService for gauge sampling.
     */
    private final ScheduledExecutorService executor;
    private final DimensionalMetricMap<GaugeSampler> gaugeSamplers;

    private final Consumer<Throwable> errorCallback;
    private final long samplingInterval;
    private final AtomicBoolean sampling;
    /**
     * Set once by close and never cleared.
     */
    private final AtomicBoolean closing;

    /**
     * Creates an AbstractMetricsClient.
     * <p> The default single-threaded scheduler will be used for gauge sampling.
     *
     * @param samplingInterval  The gauge sampling interval in milliseconds.
     * @param errorCallback     The error handler.
     */
    protected AbstractMetricsClient(
        long samplingInterval,
        Consumer<Throwable> errorCallback
    ) {
        this(samplingInterval, errorCallback, 1);
    }

    /**
     * Creates an AbstractMetricsClient.
     * <p> The default {@link ScheduledExecutorService} is a newScheduledThreadPool.
     *
     * @param samplingInterval  The gauge sampling interval in milliseconds.
     * @param errorCallback     The error handler.
     * @param threadPoolSize    The size of the thread pool if using the default ScheduledExecutorService.
     */
    protected AbstractMetricsClient(
        long samplingInterval,
        Consumer<Throwable> errorCallback,
        int threadPoolSize
    ) {
        this(samplingInterval, errorCallback, threadPoolSize, null);
    }

    /**
     * Creates an AbstractMetricsClient.
     *
     * @param samplingInterval  The gauge sampling interval in milliseconds.
     * @param errorCallback     The error handler.
     * @param threadPoolSize    The size of the thread pool if the default ScheduledExecutorService is used.
     * @param executor          The ScheduledExecutorService for gauge sampling or null to create a new one.
     */
    AbstractMetricsClient(
        long samplingInterval,
        Consumer<Throwable> errorCallback,
        int threadPoolSize,
        ScheduledExecutorService executor
    ) {
        // Constructor checks throw straight to the caller, unlike the metric methods, which hand
        // validation errors to errorCallback.
        Objects.requireNonNull(errorCallback, "errorCallback");
        // scheduleAtFixedRate rejects a period of zero or less, so the interval must be at least
        // one millisecond.
        if (samplingInterval < 1) {
            throw new IllegalArgumentException("samplingInterval must be greater than zero");
        }
        if (threadPoolSize < 1) {
            throw new IllegalArgumentException("threadPoolSize must be greater than zero");
        }

        gaugeSamplers = new DimensionalMetricMap<>();
        this.errorCallback = errorCallback;
        this.samplingInterval = samplingInterval;
        this.sampling = new AtomicBoolean();
        this.closing = new AtomicBoolean();
        // When an executor is supplied, threadPoolSize is still validated but otherwise unused.
        this.executor = executor == null ? makeExecutor(threadPoolSize) : executor;
    }

    private ScheduledExecutorService makeExecutor(int size) {
        // Threads are daemon threads, so a client that is never closed does not keep the JVM
        // alive.
        return Executors.newScheduledThreadPool(
            size,
            r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                // The counter is static, so thread numbers are unique across all clients in the
                // JVM, not per client. An anonymous subclass has an empty simple name, which gives
                // names such as "-0".
                t.setName(String.format("%s-%d", this.getClass().getSimpleName(), THREAD_COUNTER.getAndIncrement()));
                return t;
            }
        );
    }

    /**
     * Returns whether a metric should be sampled.
     *
     * @param sampleRate The sample rate.
     * @return True if a metric should be sampled.
     */
    protected boolean shouldSample(double sampleRate) {
        // A rate of 1.0 or more always passes. Otherwise nextDouble() is in [0, 1), so a rate of
        // 0.25 passes about one call in four, and a rate of zero, a negative rate or NaN never
        // passes.
        return sampleRate >= 1.0 || (sampleRate > ThreadLocalRandom.current().nextDouble());
    }

    @Override
    public void attribute(String metric, String value) {
        attribute(metric, value, NO_DIMENSIONS);
    }

    @Override
    public void attribute(String namespace, String metric, String value) {
        attribute(namespace, metric, value, NO_DIMENSIONS);
    }

    @Override
    public void attribute(String metric, String value, Set<Dimension> dimensions) {
        attribute(null, metric, value, dimensions);
    }

    @Override
    public void attribute(String namespace, String metric, String value, Set<Dimension> dimensions) {
        // Validation failures are reported to errorCallback and never thrown to the caller. An
        // UnsupportedOperationException from the namespaced overload is not caught here, so it
        // does reach the caller.
        try {
            requireNotEmpty("metric", metric);
            // Unlike a unique identifier, an attribute value must also be non-empty.
            requireNotEmpty("value", value);
            requireNotNull("dimensions", dimensions);
        }
        catch (IllegalArgumentException ex) {
            errorCallback.accept(ex);
            return;
        }

        // String.isBlank treats a whitespace-only namespace like null, so it goes to the overload
        // without a namespace.
        if (namespace == null || namespace.isBlank()) {
            doAttribute(metric, value, dimensions);
        }
        else {
            doAttribute(namespace, metric, value, dimensions);
        }
    }

    @Override
    public void increment(String metric) {
        count(metric, 1);
    }

    @Override
    public void increment(String namespace, String metric) {
        count(namespace, metric, 1);
    }

    @Override
    public void increment(String metric, double sampleRate) {
        count(metric, 1, sampleRate);
    }

    @Override
    public void increment(String namespace, String metric, double sampleRate) {
        count(namespace, metric, 1, sampleRate);
    }

    @Override
    public void increment(String metric, Set<Dimension> dimensions) {
        count(metric, 1, dimensions);
    }

    @Override
    public void increment(String namespace, String metric, Set<Dimension> dimensions) {
        count(namespace, metric, 1, dimensions);
    }

    @Override
    public void increment(String metric, double sampleRate, Set<Dimension> dimensions) {
        count(metric, 1, sampleRate, dimensions);
    }

    @Override
    public void increment(String namespace, String metric, double sampleRate, Set<Dimension> dimensions) {
        count(namespace, metric, 1, sampleRate, dimensions);
    }

    @Override
    public void decrement(String metric) {
        count(metric, -1);
    }

    @Override
    public void decrement(String namespace, String metric) {
        count(namespace, metric, -1);
    }

    @Override
    public void decrement(String metric, double sampleRate) {
        count(metric, -1, sampleRate);
    }

    @Override
    public void decrement(String namespace, String metric, double sampleRate) {
        count(namespace, metric, -1, sampleRate);
    }

    @Override
    public void decrement(String metric, Set<Dimension> dimensions) {
        count(metric, -1, dimensions);
    }

    @Override
    public void decrement(String namespace, String metric, Set<Dimension> dimensions) {
        count(namespace, metric, -1, dimensions);
    }

    @Override
    public void decrement(String metric, double sampleRate, Set<Dimension> dimensions) {
        count(metric, -1, sampleRate, dimensions);
    }

    @Override
    public void decrement(String namespace, String metric, double sampleRate, Set<Dimension> dimensions) {
        count(namespace, metric, -1, sampleRate, dimensions);
    }

    @Override
    public void count(String metric, long delta) {
        count(metric, delta, 1.0, NO_DIMENSIONS);
    }

    @Override
    public void count(String namespace, String metric, long delta) {
        count(namespace, metric, delta, 1.0, NO_DIMENSIONS);
    }

    @Override
    public void count(String metric, long delta, double sampleRate) {
        count(metric, delta, sampleRate, NO_DIMENSIONS);
    }

    @Override
    public void count(String namespace, String metric, long delta, double sampleRate) {
        count(namespace, metric, delta, sampleRate, NO_DIMENSIONS);
    }

    @Override
    public void count(String metric, long delta, Set<Dimension> dimensions) {
        count(metric, delta, 1.0, dimensions);
    }

    @Override
    public void count(String namespace, String metric, long delta, Set<Dimension> dimensions) {
        count(namespace, metric, delta, 1.0, dimensions);
    }

    @Override
    public void count(String metric, long delta, double sampleRate, Set<Dimension> dimensions) {
        count(null, metric, delta, sampleRate, dimensions);
    }

    @Override
    public void count(String namespace, String metric, long delta, double sampleRate, Set<Dimension> dimensions) {
        try {
            requireNotEmpty("metric", metric);
            requireNotNull("dimensions", dimensions);
        }
        catch (IllegalArgumentException ex) {
            errorCallback.accept(ex);
            return;
        }

        // The sampling decision comes after validation, so bad arguments are reported even when
        // the call would have been dropped. The rate is passed on so the subclass can take it into
        // account.
        if (shouldSample(sampleRate)) {
            if (namespace == null || namespace.isBlank()) {
                doCount(metric, delta, sampleRate, dimensions);
            }
            else {
                doCount(namespace, metric, delta, sampleRate, dimensions);
            }
        }
    }

    @Override
    public void event(String name, String message, Severity severity) {
        event(name, message, severity, NO_DIMENSIONS);
    }

    @Override
    public void event(String namespace, String name, String message, Severity severity) {
        event(namespace, name, message, severity, NO_DIMENSIONS);
    }

    @Override
    public void event(String name, String message, Severity severity, Set<Dimension> dimensions) {
        event(null, name, message, severity, dimensions);
    }

    @Override
    public void event(String namespace, String name, String message, Severity severity, Set<Dimension> dimensions) {
        try {
            requireNotEmpty("name", name);
            requireNotEmpty("message", message);
            requireNotNull("severity", severity);
            requireNotNull("dimensions", dimensions);
        }
        catch (IllegalArgumentException ex) {
            errorCallback.accept(ex);
            return;
        }

        if (namespace == null || namespace.isBlank()) {
            doEvent(name, message, severity, dimensions);
        }
        else {
            doEvent(namespace, name, message, severity, dimensions);
        }
    }

    @Override
    public void gauge(String metric, double absoluteValue) {
        gauge(metric, absoluteValue, Unit.NONE);
    }

    @Override
    public void gauge(String namespace, String metric, double absoluteValue) {
        gauge(namespace, metric, absoluteValue, Unit.NONE);
    }

    @Override
    public void gauge(String metric, double absoluteValue, Unit unit) {
        gauge(metric, absoluteValue, unit, NO_DIMENSIONS);
    }

    @Override
    public void gauge(String namespace, String metric, double absoluteValue, Unit unit) {
        gauge(namespace, metric, absoluteValue, unit, NO_DIMENSIONS);
    }

    @Override
    public void gauge(String metric, double absoluteValue, Set<Dimension> dimensions) {
        gauge(metric, absoluteValue, Unit.NONE, dimensions);
    }

    @Override
    public void gauge(String namespace, String metric, double absoluteValue, Set<Dimension> dimensions) {
        gauge(namespace, metric, absoluteValue, Unit.NONE, dimensions);
    }

    @Override
    public void gauge(String metric, double absoluteValue, Unit unit, Set<Dimension> dimensions) {
        // isDelta false marks an absolute value.
        gauge(null, metric, absoluteValue, false, unit, dimensions);
    }

    @Override
    public void gauge(String namespace, String metric, double absoluteValue, Unit unit, Set<Dimension> dimensions) {
        gauge(namespace, metric, absoluteValue, false, unit, dimensions);
    }

    @Override
    public void adjustGauge(String metric, double delta) {
        // isDelta true marks the value as an adjustment rather than a new level.
        gauge(null, metric, delta, true, Unit.NONE, NO_DIMENSIONS);
    }

    @Override
    public void adjustGauge(String namespace, String metric, double delta) {
        gauge(namespace, metric, delta, true, Unit.NONE, NO_DIMENSIONS);
    }

    @Override
    public void adjustGauge(String metric, double delta, Unit unit) {
        gauge(null, metric, delta, true, unit, NO_DIMENSIONS);
    }

    @Override
    public void adjustGauge(String namespace, String metric, double delta, Unit unit) {
        gauge(namespace, metric, delta, true, unit, NO_DIMENSIONS);
    }

    @Override
    public void adjustGauge(String metric, double delta, Set<Dimension> dimensions) {
        gauge(null, metric, delta, true, Unit.NONE, dimensions);
    }

    @Override
    public void adjustGauge(String namespace, String metric, double delta, Set<Dimension> dimensions) {
        gauge(namespace, metric, delta, true, Unit.NONE, dimensions);
    }

    @Override
    public void adjustGauge(String metric, double delta, Unit unit, Set<Dimension> dimensions) {
        gauge(null, metric, delta, true, unit, dimensions);
    }

    @Override
    public void adjustGauge(String namespace, String metric, double delta, Unit unit, Set<Dimension> dimensions) {
        gauge(namespace, metric, delta, true, unit, dimensions);
    }

    @Override
    public void gauge(String metric, DoubleSupplier supplier) {
        gauge(metric, supplier, Unit.NONE, NO_DIMENSIONS);
    }

    @Override
    public void gauge(String namespace, String metric, DoubleSupplier supplier) {
        gauge(namespace, metric, supplier, Unit.NONE, NO_DIMENSIONS);
    }

    @Override
    public void gauge(String metric, DoubleSupplier supplier, Set<Dimension> dimensions) {
        gauge(metric, supplier, Unit.NONE, dimensions);
    }

    @Override
    public void gauge(String namespace, String metric, DoubleSupplier supplier, Set<Dimension> dimensions) {
        gauge(namespace, metric, supplier, Unit.NONE, dimensions);
    }

    @Override
    public void gauge(String metric, DoubleSupplier supplier, Unit unit) {
        gauge(metric, supplier, unit, NO_DIMENSIONS);
    }

    @Override
    public void gauge(String namespace, String metric, DoubleSupplier supplier, Unit unit) {
        gauge(namespace, metric, supplier, unit, NO_DIMENSIONS);
    }

    @Override
    public void gauge(String metric, DoubleSupplier supplier, Unit unit, Set<Dimension> dimensions) {
        gauge(null, metric, supplier, unit, dimensions);
    }

    @Override
    public void gauge(String namespace, String metric, DoubleSupplier supplier, Unit unit, Set<Dimension> dimensions) {
        try {
            requireNotEmpty("metric", metric);
            requireNotNull("supplier", supplier);
            requireNotNull("unit", unit);
            requireNotNull("dimensions", dimensions);

            // The sampler is built before the duplicate check and is discarded if the key is
            // taken.
            GaugeSampler sampler = new GaugeSampler(namespace, metric, dimensions, unit, supplier);
            // A second registration with the same namespace, metric and dimensions is reported to
            // errorCallback, and the sampler registered first stays in place. The namespace is
            // used as given here, so null and a blank namespace are separate keys.
            if (gaugeSamplers.putIfAbsent(namespace, metric, dimensions, sampler) != null) {
                throw new IllegalArgumentException(
                    String.format(
                        "Gauge sampler with namespace '%s', metric name '%s' and dimensions '%s' is already defined",
                        namespace,
                        metric,
                        dimensions.stream().map(Dimension::toString).collect(Collectors.joining(","))
                    )
                );
            }
        }
        catch (IllegalArgumentException ex) {
            errorCallback.accept(ex);
            return;
        }

        // Reached only after a successful registration, so invalid or duplicate gauges never start
        // the sampling task.
        startSampling();
    }

    /**
     * Shared path for absolute gauges and adjustGauge. Unlike count and timer, it takes no sample
     * rate, so every valid call is forwarded.
     */
    private void gauge(
        String namespace,
        String metric,
        double value,
        boolean isDelta,
        Unit unit,
        Set<Dimension> dimensions
    ) {
        try {
            requireNotEmpty("metric", metric);
            requireNotNull("unit", unit);
            requireNotNull("dimensions", dimensions);
        }
        catch (IllegalArgumentException ex) {
            errorCallback.accept(ex);
            return;
        }

        if (namespace == null || namespace.isBlank()) {
            doGauge(metric, value, isDelta, unit, dimensions);
        }
        else {
            doGauge(namespace, metric, value, isDelta, unit, dimensions);
        }
    }

    /**
     * Starts gauge sampling.
     *
     * <p> Gauge sampling will be scheduled at the configured sampling interval.
     */
    private void startSampling() {
        // Only the first successful registration schedules the task, so one periodic task serves
        // every sampler. The flag is never reset, so the task keeps running even after all
        // samplers are removed, and it picks up samplers registered later.
        if (sampling.compareAndSet(false, true)) {
            // The first pass runs one interval after the first registration, not at once.
            scheduleTask(() -> sample(gaugeSamplers), samplingInterval);
        }
    }

    /**
     * Runs on the executor at the sampling interval. Any Throwable from a supplier or from the map
     * goes to errorCallback instead of escaping, because a periodic task that throws is never run
     * again by a ScheduledExecutorService.
     */
    private void sample(DimensionalMetricMap<GaugeSampler> map) {
        try {
            map.forEach((ns, m, d, sampler) -> {
                // Once close has begun, no further supplier is read in this pass.
                if (closing.get()) {
                    return false;
                }

                sampler.sample();
                return true;
            });
        }
        catch (Throwable t) {
            errorCallback.accept(t);
        }
    }

    @Override
    public void removeGaugeSampler(String metric) {
        removeGaugeSampler(null, metric);
    }

    @Override
    public void removeGaugeSampler(String namespace, String metric) {
        removeGaugeSampler(namespace, metric, NO_DIMENSIONS);
    }

    @Override
    public void removeGaugeSampler(String metric, Set<Dimension> dimensions) {
        removeGaugeSampler(null, metric, dimensions);
    }

    @Override
    public void removeGaugeSampler(String namespace, String metric, Set<Dimension> dimensions) {
        // No validation here. Removal affects only passes that have not yet reached this sampler,
        // and the periodic task keeps running.
        gaugeSamplers.remove(namespace, metric, dimensions);
    }

    @Override
    public void clearGaugeSamplers() {
        // The sampling flag is left set, so the scheduled task keeps iterating over the empty map.
        gaugeSamplers.clear();
    }

    @Override
    public void timer(String metric, long millis) {
        timer(metric, millis, 1.0);
    }

    @Override
    public void timer(String namespace, String metric, long millis) {
        timer(namespace, metric, millis, 1.0);
    }

    @Override
    public void timer(String metric, long millis, double sampleRate) {
        timer(metric, millis, TimeUnit.MILLISECONDS, sampleRate);
    }

    @Override
    public void timer(String namespace, String metric, long millis, double sampleRate) {
        timer(namespace, metric, millis, TimeUnit.MILLISECONDS, sampleRate);
    }

    @Override
    public void timer(String metric, long millis, Set<Dimension> dimensions) {
        timer(metric, millis, 1.0, dimensions);
    }

    @Override
    public void timer(String namespace, String metric, long millis, Set<Dimension> dimensions) {
        timer(namespace, metric, millis, 1.0, dimensions);
    }

    @Override
    public void timer(String metric, long millis, double sampleRate, Set<Dimension> dimensions) {
        timer(metric, millis, TimeUnit.MILLISECONDS, sampleRate, dimensions);
    }

    @Override
    public void timer(String namespace, String metric, long millis, double sampleRate, Set<Dimension> dimensions) {
        timer(namespace, metric, millis, TimeUnit.MILLISECONDS, sampleRate, dimensions);
    }

    @Override
    public void timer(String metric, long value, TimeUnit unit) {
        timer(metric, value, unit, 1.0);
    }

    @Override
    public void timer(String namespace, String metric, long value, TimeUnit unit) {
        timer(namespace, metric, value, unit, 1.0);
    }

    @Override
    public void timer(String metric, long value, TimeUnit unit, double sampleRate) {
        timer(metric, value, unit, sampleRate, NO_DIMENSIONS);
    }

    @Override
    public void timer(String namespace, String metric, long value, TimeUnit unit, double sampleRate) {
        timer(namespace, metric, value, unit, sampleRate, NO_DIMENSIONS);
    }

    @Override
    public void timer(String metric, long value, TimeUnit unit, Set<Dimension> dimensions) {
        timer(metric, value, unit, 1.0, dimensions);
    }

    @Override
    public void timer(String namespace, String metric, long value, TimeUnit unit, Set<Dimension> dimensions) {
        timer(namespace, metric, value, unit, 1.0, dimensions);
    }

    @Override
    public void timer(String metric, long value, TimeUnit unit, double sampleRate, Set<Dimension> dimensions) {
        timer(null, metric, value, unit, sampleRate, dimensions);
    }

    @Override
    public void timer(String namespace, String metric, long value, TimeUnit unit, double sampleRate, Set<Dimension> dimensions) {
        try {
            requireNotEmpty("metric", metric);
            requireNotNull("unit", unit);
            requireNotNull("dimensions", dimensions);
        }
        catch (IllegalArgumentException ex) {
            errorCallback.accept(ex);
            return;
        }

        // Same order as count: validate first, then drop unsampled calls.
        if (shouldSample(sampleRate)) {
            if (namespace == null || namespace.isBlank()) {
                doTimer(metric, value, unit, sampleRate, dimensions);
            }
            else {
                doTimer(namespace, metric, value, unit, sampleRate, dimensions);
            }
        }
    }

    @Override
    public void unique(String metric, String identifier) {
        unique(null, metric, identifier, NO_DIMENSIONS);
    }

    @Override
    public void unique(String namespace, String metric, String identifier) {
        unique(namespace, metric, identifier, NO_DIMENSIONS);
    }

    @Override
    public void unique(String metric, String identifier, Set<Dimension> dimensions) {
        unique(null, metric, identifier, dimensions);
    }

    @Override
    public void unique(String namespace, String metric, String identifier, Set<Dimension> dimensions) {
        try {
            requireNotEmpty("metric", metric);
            // Only null is rejected, so an empty identifier is passed on.
            requireNotNull("identifier", identifier);
            requireNotNull("dimensions", dimensions);
        }
        catch (IllegalArgumentException ex) {
            errorCallback.accept(ex);
            return;
        }

        if (namespace == null || namespace.isBlank()) {
            doUnique(metric, identifier, dimensions);
        }
        else {
            doUnique(namespace, metric, identifier, dimensions);
        }
    }

    /**
     * Implementation of {@link MetricsClient#attribute(String, String)}.
     *
     * @param metric The metric name.
     * @param value The metric value.
     * @param dimensions The dimensions (if any).
     */
    protected abstract void doAttribute(String metric, String value, Set<Dimension> dimensions);

    /**
     * Implementation of {@link MetricsClient#attribute(String, String, String)}.
     * This is an optional method - the default implementation throws an
     * UnsupportedOperationException.
     *
     * @param namespace The metric namespace.
     * @param metric The metric name.
     * @param value The metric value.
     * @param dimensions The dimensions (if any).
     */
    protected void doAttribute(String namespace, String metric, String value, Set<Dimension> dimensions) {
        // Subclasses that support namespaces override this. Otherwise a call with a non-blank
        // namespace throws.
        throw new UnsupportedOperationException();
    }

    /**
     * Implementation of {@link MetricsClient#count(String, long, double)}.
     *
     * @param metric The metric name.
     * @param delta The amount to adjust the count by.
     * @param sampleRate The sampling rate.
     * @param dimensions The dimensions (if any).
     */
    protected abstract void doCount(String metric, long delta, double sampleRate, Set<Dimension> dimensions);

    /**
     * Implementation of {@link MetricsClient#count(String, String, long, double)}.
     * This is an optional method - the default implementation throws an
     * UnsupportedOperationException.
     *
     * @param namespace The metric namespace.
     * @param metric The metric name.
     * @param delta The amount to adjust the count by.
     * @param sampleRate The sampling rate.
     * @param dimensions The dimensions (if any).
     */
    protected void doCount(String namespace, String metric, long delta, double sampleRate, Set<Dimension> dimensions) {
        throw new UnsupportedOperationException();
    }

    /**
     * Implementation of {@link MetricsClient#event(String, String, Severity)}.
     *
     * @param name The event name.
     * @param message The message.
     * @param severity The severity.
     * @param dimensions The dimensions (if any).
     */
    protected abstract void doEvent(String name, String message, Severity severity, Set<Dimension> dimensions);

    /**
     * Implementation of {@link MetricsClient#event(String, String, String, Severity)}.
     * This is an optional method - the default implementation throws an
     * UnsupportedOperationException.
     *
     * @param namespace The metric namespace.
     * @param name The event name.
     * @param message The message.
     * @param severity The severity.
     * @param dimensions The dimensions (if any).
     */
    protected void doEvent(String namespace, String name, String message, Severity severity, Set<Dimension> dimensions) {
        throw new UnsupportedOperationException();
    }

    /**
     * Implementation of {@link MetricsClient#gauge(String, double, Unit)}.
     *
     * @param metric The metric name.
     * @param value The new gauge value, or the delta to adjust it by.
     * @param isDelta Whether the given value represents an absolute value, or a delta to adjust by.
     * @param unit The unit of the value (if applicable).
     * @param dimensions The dimensions (if any).
     */
    protected abstract void doGauge(String metric, double value, boolean isDelta, Unit unit, Set<Dimension> dimensions);

    /**
     * Implementation of {@link MetricsClient#gauge(String, String, double, Unit)}.
     * This is an optional method - the default implementation throws an
     * UnsupportedOperationException.
     *
     * @param namespace The metric namespace.
     * @param metric The metric name.
     * @param value The new gauge value, or the delta to adjust it by.
     * @param isDelta Whether the given value represents an absolute value, or a delta to adjust by.
     * @param unit The unit of the value (if applicable).
     * @param dimensions The dimensions (if any).
     */
    protected void doGauge(String namespace, String metric, double value, boolean isDelta, Unit unit, Set<Dimension> dimensions) {
        throw new UnsupportedOperationException();
    }

    /**
     * Implementation of {@link MetricsClient#timer(String, long, TimeUnit)}.
     *
     * @param metric The metric name.
     * @param value The timer value.
     * @param unit The unit.
     * @param sampleRate The sampling rate.
     * @param dimensions The dimensions (if any).
     */
    protected abstract void doTimer(String metric, long value, TimeUnit unit, double sampleRate, Set<Dimension> dimensions);

    /**
     * Implementation of {@link MetricsClient#timer(String, String, long, TimeUnit)}.
     *
     * <p> This is an optional method - the default implementation throws an
     * UnsupportedOperationException.
     *
     * @param namespace The metric namespace.
     * @param metric The metric name.
     * @param value The timer value.
     * @param unit The unit.
     * @param sampleRate The sampling rate.
     * @param dimensions The dimensions (if any).
     */
    protected void doTimer(String namespace, String metric, long value, TimeUnit unit, double sampleRate, Set<Dimension> dimensions) {
        throw new UnsupportedOperationException();
    }

    /**
     * Implementation of {@link MetricsClient#unique(String, String)}.
     *
     * @param metric The metric name.
     * @param identifier The unique value.
     * @param dimensions The dimensions (if any).
     */
    protected abstract void doUnique(String metric, String identifier, Set<Dimension> dimensions);

    /**
     * Implementation of {@link MetricsClient#unique(String, String, String)}.
     * This is an optional method - the default implementation throws an
     * UnsupportedOperationException.
     *
     * @param namespace The metric namespace.
     * @param metric The metric name.
     * @param identifier The unique value.
     * @param dimensions The dimensions (if any).
     */
    protected void doUnique(String namespace, String metric, String identifier, Set<Dimension> dimensions) {
        throw new UnsupportedOperationException();
    }

    /**
     * Converts the given long value in the given unit into a double value in milliseconds.
     *
     * @param value The value.
     * @param unit The unit.
     */
    protected static double fractionalMillis(long value, TimeUnit unit) {
        // Coarse units go through toMillis and come back whole, saturating at Long.MAX_VALUE on
        // overflow. Finer units keep the fraction: 1_500 microseconds gives 1.5, and 2_500_000
        // nanoseconds gives 2.5.
        switch (unit) {
            case SECONDS:
            case MINUTES:
            case HOURS:
            case DAYS:
            case MILLISECONDS:
                return unit.toMillis(value);
            case MICROSECONDS:
                return value / 1_000.0;
            case NANOSECONDS:
                return value / 1_000_000.0;
            default:
                // Every current TimeUnit constant is handled above.
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final void close() {
        // Makes close run its body only once, however often or from however many threads it is
        // called. The flag is set before doClose, so isClosing() is already true inside doClose,
        // and the sampling loop stops reading suppliers.
        if (closing.compareAndSet(false, true)) {
            // Runs before the executor is shut down, so subclass cleanup can still submit tasks.
            doClose();
            try {
                // Interrupts running tasks and drops queued ones. An executor passed to the
                // constructor is shut down here too.
                executor.shutdownNow();
            }
            catch (SecurityException ex) {
                errorCallback.accept(ex);
            }
        }
    }

    /**
     * Called by {@link #close()} to provide additional cleanup.
     */
    protected void doClose() {
    }

    /**
     * Returns the configured sampling interval in milliseconds.
     *
     * @return The sampling interval.
     */
    public final long getSamplingInterval() {
        return samplingInterval;
    }

    /**
     * Checks if the MetricsClient is closing.
     *
     * @return True if the MetricsClient is closing.
     */
    protected final boolean isClosing() {
        return closing.get();
    }

    /**
     * Submits an asynchronous task to be executed.
     *
     * @param task The Runnable to schedule.
     */
    protected void submitTask(Runnable task) {
        try {
            // The returned Future is dropped, so an exception thrown by the task itself is kept in
            // the Future and never reaches errorCallback. Only rejection, for example after close,
            // is reported.
            executor.submit(task);
        }
        catch (RejectedExecutionException ex) {
            errorCallback.accept(ex);
        }
    }

    /**
     * Schedules an asynchronous task to be periodically executed.
     *
     * @param task The Runnable to schedule.
     * @param interval The delay and period in milliseconds.
     */
    protected void scheduleTask(Runnable task, long interval) {
        try {
            // The delay and the period are both the interval. At a fixed rate a slow run delays
            // the next one instead of overlapping it.
            executor.scheduleAtFixedRate(task, interval, interval, TimeUnit.MILLISECONDS);
        }
        catch (RejectedExecutionException ex) {
            errorCallback.accept(ex);
        }
    }

    /**
     * Guard clause - throws an IllegalArgumentException if the given string is null or empty.
     *
     * @param param The parameter name.
     * @param val The value to check.
     */
    protected static void requireNotEmpty(String param, String val) {
        // Rejects whatever InstrumentationUtils.isBlank reports as blank, including null.
        if (InstrumentationUtils.isBlank(val)) {
            throw new IllegalArgumentException(String.format("Parameter '%s' must not be null or empty", param));
        }
    }

    /**
     * Guard clause - throws an IllegalArgumentException if the given object is null.
     *
     * @param param The parameter name.
     * @param val The value to check.
     */
    protected static void requireNotNull(String param, Object val) {
        if (val == null) {
            throw new IllegalArgumentException(String.format("Parameter '%s' must not be null", param));
        }
    }

    /**
     * Identity of a sampler: equality and hash use only namespace, metric and dimensions, so
     * subclass fields such as a unit or a supplier never affect equality.
     */
    protected abstract static class Sampler {
        protected final String namespace;
        protected final String metric;
        protected final Set<Dimension> dimensions;

        protected Sampler(String namespace, String metric, Set<Dimension> dimensions) {
            this.namespace = namespace;
            this.metric = metric;
            this.dimensions = dimensions;
        }

        /**
         * Called by the gauge sampling loop.
         */
        protected abstract void sample();

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }

            if (!(o instanceof Sampler)) {
                return false;
            }

            Sampler sampler = (Sampler)o;
            return Objects.equals(namespace, sampler.namespace)
                && Objects.equals(metric, sampler.metric)
                && Objects.equals(dimensions, sampler.dimensions);
        }

        @Override
        public int hashCode() {
            int hash = 1;
            // The usual 31-multiplier combination over the same three fields that equals compares,
            // keeping hashCode consistent with equals.
            hash = 31 * hash + Objects.hashCode(namespace);
            hash = 31 * hash + Objects.hashCode(metric);
            hash = 31 * hash + Objects.hashCode(dimensions);
            return hash;
        }
    }

    /**
     * Not static, because sample() calls this client's gauge methods.
     */
    private final class GaugeSampler extends Sampler {
        private final Unit unit;
        private final DoubleSupplier supplier;

        GaugeSampler(String namespace, String metric, Set<Dimension> dimensions, Unit unit, DoubleSupplier supplier) {
            super(namespace, metric, dimensions);
            this.unit = unit;
            this.supplier = supplier;
        }

        @Override
        protected void sample() {
            // Samples go through the public gauge methods as absolute values, so each sampled
            // value is validated and dispatched like a direct call. The supplier is read once per
            // pass, on an executor thread.
            if (namespace == null || namespace.isBlank()) {
                gauge(metric, supplier.getAsDouble(), unit, dimensions);
            }
            else {
                gauge(namespace, metric, supplier.getAsDouble(), unit, dimensions);
            }
        }
    }
}
