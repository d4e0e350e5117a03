package com.belritia.collection.instr.statsd;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Base support for StatsD senders.
 * 
 */
abstract class AbstractStatsdSender implements StatsdSender {

    static final String ERR_MESSAGE_DROPPED = "At least one message was dropped due to a full sending queue. "
            + "This may indicate a network problem or that a larger sending queue size is necessary to support "
            + "the load. This exception will not be thrown again.";

    private final Consumer<Throwable> errorCallback;
    private final CircularQueue<byte[]> queue;
    private final InetSocketAddress socketAddress;
    /**
     * Reused for every message and touched only by the thread that runs the loop. A message longer
     * than maxMessageSize makes put throw; it is reported and dropped, and the loop goes on.
     */
    private final ByteBuffer buffer;
    private volatile boolean stopping;
    private volatile boolean warnedDroppedMsg;

    /**
     * Creates a new <code>AbstractStatsdSender</code>.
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
    protected AbstractStatsdSender(InetAddress server, int port, int maxMessageSize, int queueSize, Consumer<Throwable> errorCallback) {
        this.socketAddress = new InetSocketAddress(server, port);
        this.errorCallback = errorCallback;
        // When the queue is full, the queue calls onDroppedMessage instead of blocking the
        // submitter.
        this.queue = new CircularQueue<>(queueSize, this::onDroppedMessage);
        this.buffer = ByteBuffer.allocate(maxMessageSize);        
    }

    /**
     * Sends the message in the buffer to the StatsD server.
     * 
     * @param buffer
     *            The data to send
     * @return The number of bytes sent
     * @throws IOException
     *             If an error occurs
     */
    protected abstract int doSend(ByteBuffer buffer) throws IOException;

    /**
     * Closes the sending socket.
     * 
     * @throws IOException
     *             If an error occurs
     */
    protected abstract void doClose() throws IOException;

    /*
     * [non-Javadoc]
     * 
     * @see com.belritia.collection.instr.statsd.StatsdSender#run()
     */
    @Override
    public final void run() {
        while (!stopping) {
            try {
                sendNextMessage();
            } catch (InterruptedException ex) {
                // The process is stopping
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable t) {
                // Any failure other than interruption is reported once and ends the loop for good.
                errorCallback.accept(t);
                return;
            }
        }
    }

    final void sendNextMessage() throws InterruptedException {
        try {
            // The timeout makes the loop recheck stopping at least every 100 ms, even when the
            // queue stays empty.
            byte[] msg = queue.poll(100, TimeUnit.MILLISECONDS);
            // A message taken after close has begun is discarded without being sent.
            if (!stopping && msg != null) {
                buffer.put(msg);
                buffer.flip();
                int written = doSend(buffer);
                // -1 is the subclasses' signal that nothing was sent, so it is not a short write.
                // For example, 10 of 25 bytes written is reported through the callback and the
                // loop goes on.
                if (written != -1 && written != msg.length) {
                    throw new IOException(
                            String.format("Message was not completely delivered - %d bytes of %d were written",
                                    written, msg.length));
                }
            }
        } catch (ClosedByInterruptException ex) {
            // Interrupted while writing; the thread's interrupt status stays set
        } catch (IOException | BufferOverflowException ex) {
            errorCallback.accept(ex);
        } finally {
            // Clearing here resets the position after a failed send as well, so the next message
            // starts at 0.
            buffer.clear();
        }
    }

    @Override
    public final void submit(byte[] msg) {
        queue.add(msg);
    }

    private void onDroppedMessage() {
        if (!warnedDroppedMsg) {
            // The flag is set before the callback, so the warning is given at most once per
            // sender.
            warnedDroppedMsg = true;
            errorCallback.accept(new IOException(ERR_MESSAGE_DROPPED));
        }
    }

    /*
     * [non-Javadoc]
     * 
     * @see com.belritia.collection.instr.statsd.StatsdSender#close()
     */
    @Override
    public final void close() throws IOException {
        // Set before closing so the loop ends after its current poll instead of sending again.
        this.stopping = true;
        doClose();
    }

    /**
     * Gets the error callback, which can be used to report any errors that
     * occur.
     * 
     * @return The consumer
     */
    Consumer<Throwable> getErrorCallback() {
        return errorCallback;
    }

    /**
     * Gets the socket address to send to.
     * 
     * @return The remote address
     */
    InetSocketAddress getSocketAddress() {
        return socketAddress;
    }
}
