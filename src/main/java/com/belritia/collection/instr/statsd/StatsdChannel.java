package com.belritia.collection.instr.statsd;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Transport driven from QueuingStatsdSender's single sender thread. After any IOException the
 * sender closes the channel and later calls connect again. A send result of -1 counts as full
 * delivery, and any other result must equal the message length.
 */
public interface StatsdChannel extends Closeable {
    /**
     * Connects to the underlying channel if not already connected. Implementations should be careful to leave the
     * system in a stable state - connected or not as they should be responsible for their own connection state. This
     * method will need it's own error handling if two connections must be opened BEFORE assigning a persistent
     * connection state (so that any exceptions won't result in leaked resources).
     *
     * @throws IOException
     *             if something goes wrong connecting.
     */
    void connect() throws IOException;

    /**
     * Sends a message if already connected or connects again if not already. There is no minimum guarantee of how many
     * bytes will be sent. Implementations may send up to the requested amount, but may also send up to MTU.
     *
     * @param msg
     *            to send partially or completely up to the server
     * @return the number of bytes that could be send without blocking, possibly zero
     * @throws IOException
     *             if there is a network or other IO issue, or if there is no viable connection. This implies that all
     *             messages that are sent must be retained by upstream code so it can attempt to re-sent later if this
     *             exception is thrown.
     */
    int send(ByteBuffer msg) throws IOException;
}
