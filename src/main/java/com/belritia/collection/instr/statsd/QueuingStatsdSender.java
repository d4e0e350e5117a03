package com.belritia.collection.instr.statsd;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Sends StatsD messages in a non-blocking background thread. Messages are passed to this class by a call to
 * {@link #submit(byte[])} and then queued in a circular buffer until sent.
 *
 * Run {@link #run()} in a background thread where it will check for at least one message and then attempt to send it
 * via the underlying {@link StatsdChannel}.
 */
final class QueuingStatsdSender implements StatsdSender {
    /**
     * In milliseconds. Used both as the poll timeout and as the sleep after a skipped or failed
     * connect.
     */
    private static final long POLL_INTERVAL = 100L;
    private static final long RECONNECT_INTERVAL = TimeUnit.SECONDS.toMillis(10);
    static final String ERR_MESSAGE_DROPPED = "At least one message was dropped due to a full sending queue. "
            + "This may indicate a network problem or that a larger sending queue size is necessary to support the "
            + "load. This exception will not be thrown again.";

    private final StatsdChannel channel;
    private final Consumer<Throwable> errorCallback;
    private final CircularQueue<byte[]> queue;
    private final ByteBuffer buffer;
    /**
     * Minimum milliseconds between two connect attempts.
     */
    private final long reconnectInterval;
    private final int queueSize;
    private final int maxMessageSize;
    private volatile boolean warnedDroppedMsg;
    private volatile boolean connected;
    private volatile boolean closing;
    private long lastConnectAttempt;

    QueuingStatsdSender(final StatsdChannel channel, final int maxMessageSize, final int queueSize,
            final Duration quietStartup, final Consumer<Throwable> errorCallback) {
        this(channel, maxMessageSize, queueSize, quietStartup, errorCallback, RECONNECT_INTERVAL);
    }

    QueuingStatsdSender(final StatsdChannel channel, final int maxMessageSize, final int queueSize,
            final Duration quietStartup, final Consumer<Throwable> errorCallback, final long reconnectInterval) {
        this.channel = channel;
        this.errorCallback = createErrorCallback(errorCallback, quietStartup);
        this.queueSize = queueSize;
        this.queue = new CircularQueue<>(queueSize, this::onDroppedMessage);
        this.maxMessageSize = maxMessageSize;
        // One buffer is reused for every message. A message longer than maxMessageSize makes put
        // throw BufferOverflowException, which sendNextMessage reports before dropping the message.
        this.buffer = ByteBuffer.allocate(maxMessageSize);
        this.reconnectInterval = reconnectInterval;
    }

    private static Consumer<Throwable> createErrorCallback(final Consumer<Throwable> delegate,
            final Duration quietStartup) {
        // A zero or negative quiet period hands errors straight to the delegate.
        if (!quietStartup.isPositive()) {
            return delegate;
        }
        final long startup = System.currentTimeMillis();
        // errors are swallowed until the quiet startup period has passed
        return t -> {
            // Example: with a 30 s quiet period, errors within 30000 ms of construction are
            // dropped and later ones are delivered.
            if (System.currentTimeMillis() > startup + quietStartup.toMillis()) {
                delegate.accept(t);
            }
        };
    }

    private void onDroppedMessage() {
        // Only the first dropped message is reported, as the message text promises.
        if (!warnedDroppedMsg) {
            warnedDroppedMsg = true;
            errorCallback.accept(new IOException(ERR_MESSAGE_DROPPED));
        }
    }

    @Override
    public void run() {
        // Each runOnce waits at most about POLL_INTERVAL in poll or sleep, except while
        // channel.connect itself blocks, so closing is noticed soon after close.
        while (!closing) {
            try {
                runOnce();
            } catch (InterruptedException ex) {
                // pass interrupt along to the thread that owns this object
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable t) {
                // report any unexpected error and stop sending
                errorCallback.accept(t);
                // After an unexpected error the loop ends for good, and nothing here restarts it.
                break;
            }
        }
    }

    void runOnce() throws InterruptedException {
        // connect is attempted only when the sender last saw itself disconnected.
        if (connected || connect()) {
            sendNextMessage();
        }
    }

    @SuppressWarnings("squid:S2142")
    private boolean connect() throws InterruptedException {
        final long now = System.currentTimeMillis();
        // avoid very tight loops if connect() is super fast.
        if (now - lastConnectAttempt >= reconnectInterval) {
            lastConnectAttempt = now;
            try {
                channel.connect();
                // close may have run while connect was in progress, so the fresh connection is
                // closed rather than left open after shutdown.
                if (closing) {
                    tryCloseChannel();
                    connected = false;
                    return false;
                }
                connected = true;
                return true;
            } catch (IOException ex) {
                errorCallback.accept(ex);
                tryCloseChannel();
            }
        }
        // If we are not connected then sleep a bit to avoid a busy loop
        Thread.sleep(POLL_INTERVAL);
        // Reached on every failure path, including attempts skipped by the interval check.
        connected = false;
        return false;
    }

    @SuppressWarnings({ "squid:S106", "SOFT" })
    private void sendNextMessage() throws InterruptedException {
        try {
            final byte[] msg = queue.poll(POLL_INTERVAL, TimeUnit.MILLISECONDS);
            // A message polled after close is dropped without sending.
            if (closing || msg == null) {
                return;
            }

            buffer.put(msg);
            buffer.flip();
            final int written = channel.send(buffer);
            // -1 is taken as delivered. Any other count that differs from the message length is
            // reported, the channel is closed, and the message is not requeued.
            if (written != -1 && written != msg.length) {
                throw new IOException(String.format(
                        "Message was not completely delivered - %d bytes of %d were written", written, msg.length));
            }
        } catch (IOException ex) {
            errorCallback.accept(ex);
            tryCloseChannel();
        } catch (BufferOverflowException ex) {
            // Only this message is dropped; the channel stays open.
            errorCallback.accept(ex);
        } finally {
            // Clearing in finally resets the buffer to position zero for the next message, even
            // after a failure.
            buffer.clear();
        }
    }

    private void tryCloseChannel() {
        try {
            closeChannel();
        } catch (IOException ex) {
            errorCallback.accept(ex);
        }
    }

    private void closeChannel() throws IOException {
        connected = false;
        channel.close();
    }

    @Override
    public void submit(final byte[] msg) {
        // After close, submissions are silently discarded.
        if (closing) {
            return;
        }

        queue.add(msg);
    }

    @Override
    public void close() throws IOException {
        // The flag is set first so that a concurrent connect sees it and closes the connection it
        // just opened.
        closing = true;
        closeChannel();
    }

    Consumer<Throwable> getErrorCallback() {
        return errorCallback;
    }

    StatsdChannel getChannel() {
        return channel;
    }

    boolean isConnected() {
        return connected;
    }

    int getQueueSize() {
        return queueSize;
    }

    int getMaxMessageSize() {
        return maxMessageSize;
    }
}
