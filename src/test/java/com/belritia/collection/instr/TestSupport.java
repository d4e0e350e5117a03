package com.belritia.collection.instr;

import com.belritia.collection.instr.statsd.env.EnvironmentVariableResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Shared helpers for the tests: a UDP listener on loopback, standard output capture and polling
 * with a deadline.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * An environment made of the given name and value pairs.
     */
    public static EnvironmentVariableResolver env(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return new EnvironmentVariableResolver() {
            @Override
            public String getenv(String name) {
                return map.get(name);
            }

            @Override
            public Map<String, String> getenv() {
                return map;
            }
        };
    }

    /**
     * Polls until the condition holds or five seconds have passed.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Receives StatsD lines on 127.0.0.1 at a free port.
     */
    public static final class UdpListener implements AutoCloseable {

        private final DatagramSocket socket;

        public UdpListener() throws IOException {
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        }

        public int port() {
            return socket.getLocalPort();
        }

        /**
         * @return the next line, or null if none comes within the timeout
         */
        public String receive(int timeoutMillis) throws IOException {
            byte[] buf = new byte[8192];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            socket.setSoTimeout(timeoutMillis);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException ex) {
                return null;
            }
            return new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8).trim();
        }

        public String receive() throws IOException {
            return receive(5000);
        }

        /**
         * Collects lines until the condition on them holds or five seconds have passed.
         */
        public List<String> receiveUntil(Predicate<List<String>> done) throws IOException {
            List<String> lines = new ArrayList<>();
            long deadline = System.currentTimeMillis() + 5000;
            while (!done.test(lines) && System.currentTimeMillis() < deadline) {
                String line = receive((int) Math.max(1, deadline - System.currentTimeMillis()));
                if (line != null) {
                    lines.add(line);
                }
            }
            return lines;
        }

        @Override
        public void close() {
            socket.close();
        }
    }

    /**
     * Replaces System.out until closed and keeps what is printed.
     */
    public static final class StdoutCapture implements AutoCloseable {

        private final PrintStream original = System.out;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        public StdoutCapture() {
            System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        }

        public String text() {
            return bytes.toString(StandardCharsets.UTF_8);
        }

        @Override
        public void close() {
            System.setOut(original);
        }
    }
}
