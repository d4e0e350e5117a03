package com.belritia.collection.instr.statsd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.SocketChannel;
import java.util.function.Consumer;

/**
 * A simple sender of metrics to a StatsD endpoint over TCP.
 * 
 */
final class TcpStatsdSender extends AbstractStatsdSender {

    /**
     * Default minimum gap between connection attempts, in milliseconds (10 s).
     */
    private static final long RECONNECT_INTERVAL = 10000L;

    private final ChannelSupplier channelSupplier;
    private final long reconnectInterval;

    private volatile SocketChannel channel;
    private volatile long lastConnectAttempt;

    /**
     * Creates a new <code>TcpStatsdSender</code>.
     * 
     * @param server
     *            The StatsD server to send to
     * @param port
     *            The listening port the StatsD server is bound to
     * @param maxMessageSize
     *            The max size of any one metric message
     * @param queueSize
     *            The maximum size of the sending queue
     * @param errorCallback
     *            A callback to invoke with any error that occurs.
     */
    TcpStatsdSender(InetAddress server, int port, int maxMessageSize, int queueSize, Consumer<Throwable> errorCallback) {
        this(server, port, maxMessageSize, queueSize, errorCallback, SocketChannel::open, RECONNECT_INTERVAL);
    }

    /**
     * Creates a new <code>TcpStatsdSender</code>.
     * 
     * @param server
     *            The StatsD server to send to
     * @param port
     *            The listening port the StatsD server is bound to
     * @param maxMessageSize
     *            The max size of any one metric message
     * @param queueSize
     *            The maximum size of the sending queue
     * @param errorCallback
     *            A callback to invoke with any error that occurs.
     * @param channelSupplier
     *            The socket channel supplier to use
     * @param reconnectInterval
     *            The minimum interval between connection attempts
     */
    TcpStatsdSender(InetAddress server, int port, int maxMessageSize, int queueSize,
            Consumer<Throwable> errorCallback, ChannelSupplier channelSupplier, long reconnectInterval) {
        super(server, port, maxMessageSize, queueSize, errorCallback);
        this.channelSupplier = channelSupplier;
        this.reconnectInterval = reconnectInterval;
        
        // A failed first connect is only reported. The sender is still built and retries from
        // doSend.
        this.connect();
    }

    private boolean connect() {
        long now = System.currentTimeMillis();
        // Throttles attempts to one per reconnectInterval. With 10000, a failure at t=0 makes
        // sends return -1 until t=10000. lastConnectAttempt starts at 0, so the first attempt goes
        // ahead.
        if (now - lastConnectAttempt < reconnectInterval) {
            return false;
        }

        // Recorded before the attempt, so failed attempts count toward the interval too.
        lastConnectAttempt = now;
        try {
            channel = channelSupplier.get(getSocketAddress());
        } catch (IOException ex) {
            getErrorCallback().accept(ex);
            return false;
        }
        return true;
    }

    @Override
    protected void doClose() throws IOException {
        if (channel != null) {
            channel.close();
        }        
    }

    @Override
    protected int doSend(ByteBuffer buffer) {
        // Returning -1 drops this message. It is not put back in the queue.
        if (channel == null && !connect()) {
            // Not connected and no connection could be made now
            return -1;
        }
        
        try {
            return channel.write(buffer);
        } catch (AsynchronousCloseException ex) {
            // The channel was closed while writing, e.g. during shutdown
            return -1;
        } catch (IOException ex) {
            // Dropping the broken channel makes the next send try to reconnect, subject to the
            // interval.
            tryClose();
            getErrorCallback().accept(ex);
            return -1;
        }
    }

    private void tryClose() {
        try {
            channel.close();
        } catch (IOException ex) {
            getErrorCallback().accept(ex);
        } finally {
            // Nulled even when close fails, so a reconnect is still attempted.
            channel = null;
        }
    }

    /**
     * A supplier of {@link SocketChannel}s.
     * 
     */
    @FunctionalInterface
    interface ChannelSupplier {

        /**
         * Gets a new socket channel.
         * 
         * @param address
         *            The address to connect to
         * @throws IOException
         *             If an error occurs
         * @return The channel, if successful
         */
        SocketChannel get(InetSocketAddress address) throws IOException;
    }
}
