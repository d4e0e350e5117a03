/*
 * Sends each statsd message as a UDP datagram through an unconnected `DatagramChannel`, passing
 * the target address on every send. The destination is resolved on `connect` and again at most
 * once per interval, 30 seconds by default, so a host name can move to a new address. `send`
 * reports -1 before `connect` or once the channel is closed.
 */
package com.belritia.collection.instr.statsd;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.TimeUnit;

final class UdpStatsdChannel implements StatsdChannel {

    private static final long RESOLVE_INTERVAL = TimeUnit.SECONDS.toMillis(30);

    private final StatsdDestination destination;

    private final ChannelSupplier supplier;

    private final long resolveIntervalNanos;

    private InetSocketAddress dest;

    private long lastResolveAttemptNanos;

    /**
     * The field is read once into a local in `send` and `close`, so each call works with a single
     * channel reference.
     */
    private volatile DatagramChannel channel;

    UdpStatsdChannel(StatsdDestination destination) {
        this(destination, DatagramChannel::open);
    }

    UdpStatsdChannel(StatsdDestination destination, ChannelSupplier supplier) {
        this(destination, supplier, RESOLVE_INTERVAL);
    }

    UdpStatsdChannel(StatsdDestination destination, ChannelSupplier supplier, long resolveInterval) {
        this.destination = destination;
        this.supplier = supplier;
        // Kept in nanoseconds so it compares directly with differences of `System.nanoTime`
        // readings.
        this.resolveIntervalNanos = TimeUnit.MILLISECONDS.toNanos(resolveInterval);
    }

    @Override
    public void connect() throws IOException {
        dest = destination.resolve();
        lastResolveAttemptNanos = System.nanoTime();
        channel = supplier.get();
    }

    @Override
    public int send(ByteBuffer buffer) throws IOException {
        DatagramChannel ch = channel;
        if (ch == null) {
            return -1;
        }

        // Re-resolve the destination if it's time
        long now = System.nanoTime();
        if ((now - lastResolveAttemptNanos) >= resolveIntervalNanos) {
            // The attempt time is stored before resolving, so a resolve that throws is not retried
            // until the next interval; for example, with a 30 s interval, a send 31 s after
            // `connect` resolves again.
            lastResolveAttemptNanos = now;
            dest = destination.resolve();
        }

        try {
            return ch.send(buffer, dest);
        } catch (ClosedChannelException ex) {
            // A closed channel is reported as nothing sent
            return -1;
        }
    }

    @Override
    public void close() throws IOException {
        DatagramChannel ch = channel;
        if (ch != null) {
            ch.close();
        }
    }

    StatsdDestination getDestination() {
        return destination;
    }

    @FunctionalInterface
    interface ChannelSupplier {

        DatagramChannel get() throws IOException;
    }
}
