/*
 * Accepts encoded message bytes and is runnable and closeable.
 */
package com.belritia.collection.instr.statsd;

public interface StatsdSender extends AutoCloseable, Runnable {

    void submit(byte[] message);
}
