/*
 * Formats attribute, count, event, gauge, timer and unique-value calls as StatsD-style text lines
 * and hands their UTF-8 bytes to a sender. Each do* method builds its line in a per-thread
 * StringBuilder that is cleared on fetch, and adds an optional namespace and, for counts and
 * timers, a sample rate. submit then appends the call's dimensions, the precomputed default
 * dimensions and a newline, enforces the byte limit, and passes the bytes on. Errors go to the
 * error callback rather than to the caller.
 */
package com.belritia.collection.instr.statsd;

import com.belritia.collection.datamodel.Severity;
import com.belritia.collection.datamodel.Unit;
import com.belritia.collection.instr.AbstractMetricsClient;
import com.belritia.collection.instr.Dimension;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.Formatter;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A client for sending metrics to a Statsd server.
 */
public class StatsdClientImpl extends AbstractMetricsClient {

    private static final int THREAD_POOL_SIZE = 2;

    /**
     * One reusable buffer per thread avoids allocating per metric; because state() clears it, a
     * thread must finish one message before starting another.
     */
    private static final ThreadLocal<ThreadState> THREAD_STATE = ThreadLocal.withInitial(ThreadState::new);

    static final Charset MESSAGE_ENCODING = StandardCharsets.UTF_8;

    private final StatsdSender sender;
    private final Consumer<Throwable> errorCallback;
    private final int maxMessageSize;
    private final Set<Dimension> defaultDimensions;
    /**
     * Computed once, so every message appends the same suffix, for example "|#env:prod,eu"; it is
     * empty when there are no defaults.
     */
    private final String defaultDimensionString;
    private Clock clock;

    protected StatsdClientImpl(StatsdSender sender,
                               Set<Dimension> defaultDimensions,
                               long samplingInterval,
                               int maxMessageSize,
                               Consumer<Throwable> errorCallback) {
        this(sender, defaultDimensions, samplingInterval, maxMessageSize, errorCallback, Clock.systemDefaultZone());
    }

    StatsdClientImpl(StatsdSender sender,
                     Set<Dimension> defaultDimensions,
                     long samplingInterval,
                     int maxMessageSize,
                     Consumer<Throwable> errorCallback,
                     Clock clock) {
        super(samplingInterval, errorCallback, THREAD_POOL_SIZE);

        this.errorCallback = errorCallback;
        this.sender = sender;
        this.maxMessageSize = maxMessageSize;
        this.clock = clock;
        this.defaultDimensions = defaultDimensions;
        this.defaultDimensionString = buildDefaultDimensions(defaultDimensions);

        // The sender is also a Runnable and is handed to the base class as a task once the fields
        // it needs are set.
        submitTask(sender);
    }

    /**
     * Borrows the calling thread's shared buffer and copies the result out with toString before
     * the buffer can be reused.
     */
    private static String buildDefaultDimensions(Set<Dimension> defaults) {
        StringBuilder builder = builder();
        appendDimensions(builder, defaults);
        return builder.toString();
    }

    @Override
    protected void doAttribute(String name, String value, Set<Dimension> dimensions) {
        doAttribute(null, name, value, dimensions);
    }

    @Override
    protected void doAttribute(String namespace, String name, String value, Set<Dimension> dimensions) {
        // Newlines are escaped because submit ends each message with '\n'; the length field counts
        // UTF-8 bytes of the escaped text, so "a\nb" becomes "a\\nb" with length 4.
        String escaped = value.indexOf('\n') == -1 ? value : value.replace("\n", "\\n");
        StringBuilder builder = builder().append(name)
                .append(':')
                .append(escaped.getBytes(MESSAGE_ENCODING).length)
                .append("|a|")
                .append(escaped);
        appendNamespace(builder, namespace);
        submit(builder, dimensions);
    }

    @Override
    protected void doCount(String metric, long delta, double sampleRate, Set<Dimension> dimensions) {
        doCount(null, metric, delta, sampleRate, dimensions);
    }

    @Override
    protected void doCount(String ns, String metric, long delta, double sampleRate, Set<Dimension> dimensions) {
        StringBuilder builder = builder().append(metric)
                .append(":")
                .append(delta)
                .append("|c");
        appendNamespace(builder, ns);
        // The rate is written only when it lies strictly between 0 and 1.
        appendSampleRate(builder, sampleRate);
        submit(builder, dimensions);
    }

    @Override
    protected void doEvent(String name, String message, Severity severity, Set<Dimension> dimensions) {
        doEvent(null, name, message, severity, dimensions);
    }

    @Override
    protected void doEvent(String namespace, String name, String message, Severity severity, Set<Dimension> dimensions) {
        // Escaped the same way as attribute values, so a message cannot split the line.
        String escaped = message.indexOf('\n') == -1 ? message : message.replace("\n", "\\n");
        StringBuilder builder = builder().append(name)
                .append(':')
                .append(escaped.getBytes(MESSAGE_ENCODING).length)
                .append("|e|")
                .append(escaped)
                .append("|t:").append(clock.millis())
                .append("|s:").append(severity.name());
        appendNamespace(builder, namespace);
        submit(builder, dimensions);
    }

    @Override
    protected void doGauge(String metric, double value, boolean isDelta, Unit unit, Set<Dimension> dimensions) {
        doGauge(null, metric, value, isDelta, unit, dimensions);
    }

    @Override
    protected void doGauge(String namespace, String metric, double value, boolean isDelta, Unit unit, Set<Dimension> dimensions) {
        StringBuilder builder = builder().append(metric).append(":");
        // Only deltas get an explicit sign, and negative values already carry '-', so a delta of
        // 3.0 becomes "+3.0" while -3.0 stays "-3.0".
        if (isDelta && value >= 0.0d) { // NaN excluded
            builder.append('+');
        }
        builder.append(value).append("|g");
        appendNamespace(builder, namespace);
        // Unit.NONE adds no suffix; other units append "|u:" and their description.
        if (unit != Unit.NONE) {
            builder.append("|u:").append(unit.description());
        }
        submit(builder, dimensions);
    }

    @Override
    protected void doTimer(String name, long value, TimeUnit unit, double sampleRate, Set<Dimension> dimensions) {
        doTimer(null, name, value, unit, sampleRate, dimensions);
    }

    @Override
    protected void doTimer(String namespace, String name, long value, TimeUnit unit, double sampleRate,
                           Set<Dimension> dimensions) {
        // Uses the whole state rather than builder() because the Formatter writes into the same
        // buffer.
        ThreadState state = state();
        StringBuilder builder = state.builder;
        builder.append(name).append(":");
        // The formatter uses Locale.US, so the separator is always a dot; nanosecond values keep
        // six decimals and microsecond values three, while other units are cast to long, dropping
        // any fraction.
        switch (unit) {
            case NANOSECONDS:
                state.formatter.format("%.6f", fractionalMillis(value, unit));
                break;
            case MICROSECONDS:
                state.formatter.format("%.3f", fractionalMillis(value, unit));
                break;
            default:
                builder.append((long) fractionalMillis(value, unit));
        }
        builder.append("|ms");
        appendNamespace(builder, namespace);
        appendSampleRate(builder, sampleRate);
        submit(builder, dimensions);
    }

    @Override
    protected void doUnique(String metric, String identifier, Set<Dimension> dimensions) {
        doUnique(null, metric, identifier, dimensions);
    }

    @Override
    protected void doUnique(String namespace, String metric, String identifier, Set<Dimension> dimensions) {
        StringBuilder builder = builder().append(metric).append(':').append(identifier).append("|s");
        appendNamespace(builder, namespace);
        submit(builder, dimensions);
    }

    private void submit(StringBuilder builder, Set<Dimension> dimensions) {
        // Once closing begins, messages are dropped without calling the error callback.
        if (isClosing()) {
            return;
        }
        try {
            appendDimensions(builder, dimensions);
            builder.append(defaultDimensionString).append('\n');
            // The limit applies to the encoded bytes, which is what the sender's buffer holds.
            byte[] encoded = builder.toString().getBytes(MESSAGE_ENCODING);
            // An oversized message is not truncated; the exception is caught below and reported,
            // so the caller never sees it.
            if (encoded.length > maxMessageSize) {
                throw new IllegalArgumentException(
                        String.format("Message length %d exceeds maximum size %d: %s", encoded.length, maxMessageSize, builder));
            }
            sender.submit(encoded);
        }
        catch (Throwable t) {
            errorCallback.accept(t);
        }
    }

    /**
     * Dimensions are written in the set's iteration order.
     */
    private static void appendDimensions(StringBuilder builder, Set<Dimension> dimensions) {
        if (!dimensions.isEmpty()) {
            builder.append("|#");
            for (Dimension d : dimensions) {
                appendDimension(builder, d);
                builder.append(",");
            }
            // Removes the trailing comma, so dimensions a:1 and b give "|#a:1,b".
            builder.setLength(builder.length() - 1);
        }
    }

    private static void appendDimension(StringBuilder builder, Dimension dim) {
        builder.append(dim.getKey());
        String value = dim.getValue();
        // A null value writes the bare key with no colon.
        if (value != null) {
            builder.append(':').append(value);
        }
    }

    private static void appendNamespace(StringBuilder builder, String ns) {
        // Null or blank namespaces add nothing.
        if (ns != null && !ns.isBlank()) {
            builder.append("|ns:").append(ns);
        }
    }

    private static void appendSampleRate(StringBuilder builder, double sampleRate) {
        // Rates of 0, 1 or more, or NaN add nothing; 0.25 adds "|@0.25".
        if (sampleRate > 0 && sampleRate < 1) {
            builder.append("|@").append(sampleRate);
        }
    }

    @Override
    protected void doClose() {
        // A failure on close is reported through the callback instead of being thrown.
        try {
            sender.close();
        }
        catch (Exception ex) {
            errorCallback.accept(ex);
        }
    }

    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    public Set<Dimension> getDefaultDimensions() {
        return defaultDimensions;
    }

    StatsdSender getSender() {
        return sender;
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    private static ThreadState state() {
        ThreadState state = THREAD_STATE.get();
        // Clearing here also clears what the Formatter writes to, since it wraps this builder.
        state.builder.setLength(0);
        return state;
    }

    private static StringBuilder builder() {
        return state().builder;
    }

    private static final class ThreadState {

        private final StringBuilder builder = new StringBuilder();
        /**
         * Appends directly into the builder above, so formatted numbers land in the message being
         * built.
         */
        private final Formatter formatter = new Formatter(builder, Locale.US);
    }
}
