/*
 * Sends statsd bytes over a TCP socket channel to an address resolved once, when `connect` runs.
 * `connect` puts the socket in non-blocking mode and, if the connection is still pending, waits on
 * a selector for up to `socketTimeout` milliseconds before finishing it. `send` writes, then
 * retries with growing sleeps until the buffer drains or the timeout passes. `connect` must run
 * before `send`, which uses the channel field directly, and `close` releases the channel and then
 * the selector.
 */
package com.belritia.collection.instr.statsd;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;

final class TcpStatsdChannel implements StatsdChannel {

    /**
     * Ten seconds in milliseconds, used both as the connect wait and as the limit on write
     * retries.
     */
    private static final long SOCKET_TIMEOUT = 10000L;

    private final StatsdDestination destination;

    private final IOSupplier<SocketChannel> socketSupplier;

    private final IOSupplier<Selector> selectorSupplier;

    private final long socketTimeout;

    private SocketChannel channel;

    private Selector selector;

    TcpStatsdChannel(StatsdDestination destination) {
        this(destination, SOCKET_TIMEOUT, SocketChannel::open,
                () -> SelectorProvider.provider().openSelector());
    }

    TcpStatsdChannel(StatsdDestination destination, long socketTimeout, IOSupplier<SocketChannel> socketSupplier,
            IOSupplier<Selector> selectorSupplier) {
        this.destination = destination;
        this.socketTimeout = socketTimeout;
        this.socketSupplier = socketSupplier;
        this.selectorSupplier = selectorSupplier;
    }

    @Override
    public void connect() throws IOException {
        InetSocketAddress address = destination.resolve();

        channel = socketSupplier.get();
        channel.configureBlocking(false);
        // With blocking off, `connect` returns at once; true means the connection already
        // completed and no selector is needed.
        if (channel.connect(address)) {
            return;
        }

        // Handle asynchronous connecting
        selector = selectorSupplier.get();
        channel.register(selector, SelectionKey.OP_CONNECT);
        // `select` returns 0 when the connect key is not ready within `socketTimeout`
        // milliseconds.
        if (selector.select(socketTimeout) == 0) {
            throw new SocketTimeoutException("Timed out on socket channel connection");
        }
        if (!channel.finishConnect()) {
            throw new IOException("Failed to finish socket channel connection");
        }
    }

    @Override
    public int send(ByteBuffer buffer) throws IOException {
        // The first write may write everything
        int written = channel.write(buffer);
        if (buffer.remaining() == 0) {
            return written;
        }

        // Each retry sleeps one millisecond longer than the last (1, 2, 3...), so after n retries
        // the sleeps total n(n+1)/2 ms; with a 10000 ms timeout that allows roughly 140 retries.
        long retryStartTime = System.currentTimeMillis();
        long retries = 0;
        do {
            // Elapsed time is checked before sleeping, so the call can run past the timeout by one
            // sleep plus one write.
            if ((System.currentTimeMillis() - retryStartTime) >= socketTimeout) {
                throw new SocketTimeoutException("Timed out writing to server");
            }
            sleep(++retries);

            // Keep track of bytes written over all
            written += channel.write(buffer);
        } while (buffer.remaining() > 0);

        return written;
    }

    @Override
    public void close() throws IOException {
        try {
            // If closing the channel fails, the selector is still closed and its own error is
            // dropped, so the channel's exception is the one rethrown.
            closeChannel();
        } catch (IOException ex) {
            try {
                closeSelector();
            } catch (IOException ex2) {
                // Do nothing
            }
            throw ex;
        }
        closeSelector();
    }

    private void closeChannel() throws IOException {
        if (channel != null) {
            try {
                channel.close();
            } finally {
                // Clearing the field in `finally` makes a repeated `close` a no-op even after a
                // failed close.
                channel = null;
            }
        }
    }

    private void closeSelector() throws IOException {
        if (selector != null) {
            try {
                selector.close();
            } finally {
                selector = null;
            }
        }
    }

    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before reporting the interruption as an `IOException`
            // subtype the caller already handles.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    StatsdDestination getDestination() {
        return destination;
    }

    @FunctionalInterface
    interface IOSupplier<T> {

        T get() throws IOException;
    }
}
