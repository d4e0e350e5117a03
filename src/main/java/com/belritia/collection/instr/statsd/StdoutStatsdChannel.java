/*
 * Writes each buffer to standard output as one timestamped line; connecting and closing do
 * nothing.
 */
package com.belritia.collection.instr.statsd;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

/**
 * A StatsdChannel implementation that writes metrics to the standard output.
 */
final class StdoutStatsdChannel implements StatsdChannel {

    @Override
    public void connect() {}

    @Override
    public int send(ByteBuffer buffer) {
        // Decodes bytes from index zero up to the limit, ignoring the position, and reports that
        // many bytes sent.
        int len = buffer.limit();
        String msg = new String(buffer.array(), 0, len, StandardCharsets.UTF_8);
        StringBuilder builder = new StringBuilder();
        builder.append(Instant.now());
        builder.append(" statsd message: ");
        builder.append(msg);
        // A newline is added only when the message lacks one.
        if (!msg.endsWith("\n")) {
            builder.append("\n");
        }
        System.out.print(builder.toString());
        return len;
    }

    @Override
    public void close() {}
}
