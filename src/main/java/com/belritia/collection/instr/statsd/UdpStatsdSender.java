package com.belritia.collection.instr.statsd;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.function.Consumer;

/**
 * A simple sender of metrics to a StatsD endpoint using UDP.
 * 
 */
final class UdpStatsdSender extends AbstractStatsdSender {

    /**
     * Volatile because it is written here, read by the sending thread, and closed from the thread
     * that calls close.
     */
    private volatile DatagramChannel channel;

    /**
     * Creates a new <code>UdpStatsdSender</code>.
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
    UdpStatsdSender(InetAddress server, int port, int maxMessageSize, int queueSize, Consumer<Throwable> errorCallback) {
        this(server, port, maxMessageSize, queueSize, errorCallback, DatagramChannel::open);
    }

    /**
     * Creates a new <code>UdpStatsdSender</code>.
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
     *            The datagram channel supplier to use
     */
    UdpStatsdSender(InetAddress server, int port, int maxMessageSize, int queueSize,
            Consumer<Throwable> errorCallback, ChannelSupplier channelSupplier) {
        super(server, port, maxMessageSize, queueSize, errorCallback);
        // A failed open is reported, not thrown. The channel stays null and every later message is
        // discarded.
        try {
            channel = channelSupplier.get();
        } catch (IOException ex) {
            errorCallback.accept(ex);
        }
    }

    @Override
    protected void doClose() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }

    @Override
    protected int doSend(ByteBuffer buffer) throws IOException {
        // Returning -1 tells the base class the message was not sent, so no length mismatch is
        // reported.
        if (channel == null) {
            // Open failed, so fail fast
            return -1;
        }
        
        // UDP is connectionless, so this is just a send to a target
        return channel.send(buffer, getSocketAddress());
    }

    /**
     * A supplier of {@link DatagramChannel}s.
     * 
     */
    @FunctionalInterface
    interface ChannelSupplier {

        /**
         * Gets a new datagram channel.
         * 
         * @throws IOException
         *             If an error occurs
         * @return The channel, if successful
         */
        DatagramChannel get() throws IOException;
    }
}
