/*
 * Tests the StatsD client end to end by comparing exact wire lines read back from a loopback UDP
 * listener, a small TCP server or captured standard output. Each client is built with an injected
 * environment from TestSupport.env, so STATSD_* and platform variables can be set without touching
 * the real process. Errors go to the errors list through the error callback instead of being
 * thrown. tearDown closes whatever client the test left in the field, then the listener.
 * StatsdDestination and the sender classes are also exercised directly.
 */
package com.belritia.collection.instr.statsd;

import com.belritia.collection.datamodel.Severity;
import com.belritia.collection.datamodel.Unit;
import com.belritia.collection.instr.Dimension;
import com.belritia.collection.instr.MetricsClient;
import com.belritia.collection.instr.NoOpMetricsClient;
import com.belritia.collection.instr.TestSupport.StdoutCapture;
import com.belritia.collection.instr.TestSupport.UdpListener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.belritia.collection.instr.TestSupport.env;
import static com.belritia.collection.instr.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StatsdClientTest {

    private static final Set<Dimension> DIMS = Set.of(Dimension.of("k", "v"));

    /**
     * Errors are added from sender threads while the test thread reads the list, so a thread-safe
     * list is used.
     */
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private final UdpListener udp;
    private MetricsClient client;

    StatsdClientTest() throws IOException {
        udp = new UdpListener();
    }

    @AfterEach
    void tearDown() {
        if (client != null) {
            client.close();
        }
        udp.close();
    }

    private StatsdClientBuilder udpBuilder(String... pairs) {
        // Each client built here sends to the listener's port and reports errors to the list; the
        // pairs become its environment.
        return new StatsdClientBuilder(env(pairs)).port(udp.port()).errorCallback(errors::add);
    }

    private MetricsClient udpClient() {
        // Without platform dimensions, lines carry no #-part unless the test adds one.
        return client = udpBuilder().disablePlatformDimensions().build();
    }

    @Test
    void sendsEachKindOverUdp() throws IOException {
        // The wire format is name:value|type, then optional ns:namespace, @rate, u:unit and
        // #dimensions; the default dimension app:shop appears on every line.
        client = udpBuilder().disablePlatformDimensions().defaultDimension("app", "shop").build();
        client.count("orders", 3);
        assertEquals("orders:3|c|#app:shop", udp.receive());
        client.increment("ns", "orders");
        assertEquals("orders:1|c|ns:ns|#app:shop", udp.receive());
        client.decrement("orders", 0.999999);
        // Decrement sends -1, and a rate below 1 is written after @ at full precision.
        assertEquals("orders:-1|c|@0.999999|#app:shop", udp.receive());
        client.gauge("temp", 21.5, Unit.DEGREES_CELSIUS);
        assertEquals("temp:21.5|g|u:degrees Celsius|#app:shop", udp.receive());
        client.adjustGauge("queue", 2);
        // Gauge adjustments are signed doubles, so 2 becomes +2.0.
        assertEquals("queue:+2.0|g|#app:shop", udp.receive());
        client.timer("latency", 40);
        assertEquals("latency:40|ms|#app:shop", udp.receive());
        client.unique("visitors", "u1");
        assertEquals("visitors:u1|s|#app:shop", udp.receive());
        client.event("deploy", "started", Severity.INFO);
        // Events give the message byte length after the name (7 for "started"), then the message,
        // a t: timestamp and an s: severity.
        assertTrue(udp.receive().matches("deploy:7\\|e\\|started\\|t:\\d+\\|s:INFO\\|#app:shop"));
        client.attribute("build", "1.0");
        // Attributes use the same length-prefixed form: "1.0" is 3 bytes.
        assertEquals("build:3|a|1.0|#app:shop", udp.receive());
        assertTrue(errors.isEmpty());
    }

    @Test
    void writesRatesNamespacesSignsAndFractions() throws IOException {
        udpClient();
        // A rate of 1.0 writes no @ part, and neither does the rate 2.0 used below.
        client.count("c", 1, 1.0, DIMS);
        assertEquals("c:1|c|#k:v", udp.receive());
        client.timer("t", 5, 2.0);
        assertEquals("t:5|ms", udp.receive());
        // Rate 0 sends nothing: the next line received comes from the blank-namespace call, which
        // also writes no ns: part.
        client.count("c", 1, 0);
        client.count(" ", "c", 2);
        assertEquals("c:2|c", udp.receive());
        client.adjustGauge("g", -3);
        assertEquals("g:-3.0|g", udp.receive());
        // Zero counts as non-negative and is written +0.0, while -3 keeps its own sign.
        client.adjustGauge("g", 0);
        assertEquals("g:+0.0|g", udp.receive());
        // Durations are converted to milliseconds: 1500 µs gives 1.500, 2,500,001 ns gives
        // 2.500001, and 2 s gives the whole number 2000.
        client.timer("t", 1500, TimeUnit.MICROSECONDS);
        assertEquals("t:1.500|ms", udp.receive());
        client.timer("t", 2_500_001, TimeUnit.NANOSECONDS);
        assertEquals("t:2.500001|ms", udp.receive());
        client.timer("t", 2, TimeUnit.SECONDS);
        assertEquals("t:2000|ms", udp.receive());
    }

    @Test
    void escapesNewlinesAndCountsBytes() throws IOException {
        udpClient();
        // The newline is escaped before measuring, so the length is the UTF-8 byte count of the
        // escaped text: 11 characters become 12, and é takes two bytes, giving 13.
        client.attribute("name", "héllo\nworld");
        assertEquals("name:13|a|héllo\\nworld", udp.receive());
        client.event("e", "a\nb", Severity.WARN);
        // "a\nb" escapes to four bytes.
        assertTrue(udp.receive().startsWith("e:4|e|a\\nb|t:"));
    }

    @Test
    void badInputGoesToCallbackAndSendsNothing() throws IOException {
        udpClient();
        // An empty name, a null dimension set, an empty attribute value and a null severity each
        // reach the callback as an IllegalArgumentException, and the client keeps sending
        // afterwards.
        client.count("", 1);
        client.gauge("g", 1, (Set<Dimension>) null);
        client.attribute("a", "");
        client.event("e", "m", null);
        assertEquals(4, errors.size());
        errors.forEach(e -> assertInstanceOf(IllegalArgumentException.class, e));
        client.increment("end");
        assertEquals("end:1|c", udp.receive());
    }

    @Test
    void tcpResumesAfterServerReturnsKeepingNewestWhenQueueIsFull() throws Exception {
        int port;
        // The first server supplies a free port and proves delivery; closing it takes the
        // collector away.
        try (TcpServer first = new TcpServer(0)) {
            port = first.port();
            // queueSize 2 bounds the messages kept while the connection is down.
            client = new StatsdClientBuilder(env("STATSD_PROTOCOL", "tcp")).port(port).queueSize(2)
                    .disablePlatformDimensions().errorCallback(errors::add).build();
            client.increment("before");
            assertEquals("before:1|c", first.lines.poll(5, TimeUnit.SECONDS));
        }
        // the first write after the server went away may still succeed
        assertTrue(waitFor(() -> {
            client.increment("probe");
            return errors.stream().anyMatch(e -> e instanceof IOException);
        }));
        // Four messages go into a queue of two, so older entries are dropped and the newest, m3
        // and m4, are the first lines the returning server sees.
        for (String m : List.of("m1", "m2", "m3", "m4")) {
            client.increment(m);
        }
        try (TcpServer second = new TcpServer(port)) {
            // The longer first wait leaves time for the client to reconnect to the new server on
            // the same port.
            assertEquals("m3:1|c", second.lines.poll(15, TimeUnit.SECONDS));
            assertEquals("m4:1|c", second.lines.poll(5, TimeUnit.SECONDS));
        }
        // Dropping is reported with QueuingStatsdSender.ERR_MESSAGE_DROPPED, and exactly one such
        // error is expected.
        assertEquals(1, errors.stream().filter(e -> QueuingStatsdSender.ERR_MESSAGE_DROPPED.equals(e.getMessage())).count());
    }

    @Test
    void printsEachLineWithTimePrefix() {
        try (StdoutCapture out = new StdoutCapture()) {
            client = new StatsdClientBuilder(env("STATSD_PROTOCOL", "stdout")).disablePlatformDimensions().build();
            client.increment("hits");
            assertTrue(waitFor(() -> out.text().contains("hits")));
            // Each stdout line is an ISO-8601 UTC timestamp, then "statsd message: " and the
            // StatsD line.
            assertTrue(out.text().matches("\\d{4}-\\d\\d-\\d\\dT[\\d:.]+Z statsd message: hits:1\\|c\\R"), out.text());
        }
    }

    @Test
    void sampledGaugeIsSentEachIntervalUntilRemoved() throws IOException {
        // With a 50 ms interval the sampler yields 1, 2, and so on in successive passes, sent as
        // doubles.
        client = udpBuilder().samplingInterval(50).disablePlatformDimensions().build();
        AtomicInteger value = new AtomicInteger();
        client.gauge("g", () -> value.incrementAndGet(), DIMS);
        assertEquals("g:1.0|g|#k:v", udp.receive());
        assertEquals("g:2.0|g|#k:v", udp.receive());

        // A second sampler for the same name and dimensions is refused through the callback while
        // the first keeps running; the message shows namespace null because none was given.
        client.gauge("g", () -> 0, DIMS);
        assertEquals("Gauge sampler with namespace 'null', metric name 'g' and dimensions 'k:v' is already defined",
                errors.get(0).getMessage());

        client.gauge("h", () -> 7);
        client.removeGaugeSampler("g", DIMS);
        List<String> lines = udp.receiveUntil(l -> l.stream().filter(s -> s.startsWith("h:")).count() == 5);
        // a pass under way at the removal may still send g, later passes must not
        int hSeen = 0;
        for (String line : lines) {
            hSeen += line.startsWith("h:") ? 1 : 0;
            // g lines are tolerated only until the third h line has been seen.
            assertFalse(hSeen > 2 && line.startsWith("g:"), lines::toString);
        }
        assertEquals(5, hSeen);

        client.clearGaugeSamplers();
        // Drains at most five leftover lines and stops at the first 100 ms gap; 300 ms of silence
        // then shows that sampling stopped.
        for (int i = 0; i < 5 && udp.receive(100) != null; i++) {
            // what was sampled before the clear
        }
        assertNull(udp.receive(300));
    }

    @Test
    void environmentOverridesBuilder() throws IOException {
        // The environment overrides the builder: protocol "Udp" in any case beats channelType TCP,
        // and STATSD_PORT beats port(1). The server is trimmed, and the short form 127.1 reaches
        // 127.0.0.1. STATSD_DIMENSION_region adds region:eu, and since platform dimensions are
        // disabled, APP adds nothing.
        client = new StatsdClientBuilder(env("STATSD_PROTOCOL", "Udp", "STATSD_SERVER", " 127.1 ",
                "STATSD_PORT", String.valueOf(udp.port()), "STATSD_MAX_MESSAGE_SIZE", "30",
                "STATSD_DIMENSION_region", "eu", "STATSD_DISABLE_PLATFORM_DIMENSIONS", "TRUE", "APP", "shop"))
                .channelType(StatsdClientBuilder.ChannelType.TCP).port(1).errorCallback(errors::add).build();
        client.increment("hits");
        assertEquals("hits:1|c|#region:eu", udp.receive());
        // The name alone is 33 characters, over the 30-byte maximum, so it produces one error and
        // no line.
        client.increment("a_name_long_enough_to_pass_thirty");
        assertEquals(1, errors.size());
    }

    @Test
    void disableInAnyCaseSkipsEverythingElse() {
        // STATSD_DISABLE is compared ignoring case: TrUe gives a NoOpMetricsClient without
        // checking the bad port, while "yes" is not true, so the bad port fails the build.
        assertInstanceOf(NoOpMetricsClient.class,
                new StatsdClientBuilder(env("STATSD_DISABLE", "TrUe", "STATSD_PORT", "bad")).build());
        assertThrows(IllegalArgumentException.class,
                () -> new StatsdClientBuilder(env("STATSD_DISABLE", "yes", "STATSD_PORT", "bad")).build());
    }

    @Test
    void badValuesFailNamingTheVariable() {
        // Each pair must fail the build with a message naming the variable. The pairs cover a
        // non-numeric or zero port, an octet over 255, an illegal host character, hex notation, a
        // negative interval, a queue size beyond int range and a quiet-startup value of 0.
        String[][] cases = {
            {"STATSD_PORT", "abc"}, {"STATSD_PORT", "0"}, {"STATSD_SERVER", "1.256.0.1"},
            {"STATSD_SERVER", "bad!host"}, {"STATSD_SERVER", "0x7f.1"}, {"STATSD_INTERVAL", "-5"},
            {"STATSD_QUEUE_SIZE", "9999999999"}, {"STATSD_QUIET_STARTUP", "0"},
        };
        for (String[] c : cases) {
            IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                    () -> new StatsdClientBuilder(env(c)).build(), c[0] + "=" + c[1]);
            assertTrue(ex.getMessage().contains(c[0]), ex.getMessage());
        }
    }

    @Test
    void serverTakesShortIpv4Ipv6AndHostNames() throws Exception {
        assertEquals(new InetSocketAddress(InetAddress.getByName("10.0.0.1"), 1), StatsdDestination.parse("10.1", 1).resolve());
        assertEquals(new InetSocketAddress(InetAddress.getByName("10.1.0.2"), 1), StatsdDestination.parse("10.1.2", 1).resolve());
        assertEquals(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 1), StatsdDestination.parse("2130706433", 1).resolve());
        assertEquals(new InetSocketAddress(InetAddress.getByName("::1"), 1), StatsdDestination.parse("::1", 1).resolve());
        assertEquals(new InetSocketAddress(InetAddress.getByName("::1"), 1), StatsdDestination.parse("[::1]", 1).resolve());
        // A trailing dot is kept in the host name.
        assertEquals("metrics.local.", StatsdDestination.parse("metrics.local.", 1).getHostName());
        assertThrows(IllegalArgumentException.class, () -> StatsdDestination.parse("1.2.3.4.5", 1));
        assertThrows(IllegalArgumentException.class, () -> StatsdDestination.parse("::g", 1));

        AtomicInteger lookups = new AtomicInteger();
        StatsdDestination dest = new StatsdDestination("stats", 9, name -> {
            if (lookups.incrementAndGet() == 2) {
                throw new java.net.UnknownHostException(name);
            }
            return InetAddress.getByAddress(new byte[] {10, 0, 0, (byte) lookups.get()});
        });
        // The failed second lookup still yields the last good address, while a destination that
        // never resolved passes the UnknownHostException on.
        assertEquals("/10.0.0.1:9", dest.resolve().toString());
        assertEquals("/10.0.0.1:9", dest.resolve().toString());
        assertEquals("/10.0.0.3:9", dest.resolve().toString());
        assertThrows(java.net.UnknownHostException.class,
                () -> new StatsdDestination("gone", 9, name -> { throw new java.net.UnknownHostException(name); }).resolve());
    }

    @Test
    void platformDimensionsFollowThePlatform() throws IOException {
        // APP, HOSTNAME, SERVICE_NAME and HOST_NAME become dimensions, the last two under dotted
        // keys, while OTHER is ignored.
        assertEquals(Set.of("app:shop", "hostname:h1", "service.name:svc", "host.name:n1"),
                platformDimensions("APP", "shop", "HOSTNAME", "h1", "SERVICE_NAME", "svc", "HOST_NAME", "n1", "OTHER", "x"));
        // With these Kubernetes variables, HOSTNAME is left out.
        assertEquals(Set.of("pod:p1", "k8s.namespace.name:prod"),
                platformDimensions("K8S_NAMESPACE_NAME", "prod", "POD", "p1", "HOSTNAME", "h1"));
        // An empty POD is skipped, while CLUSTER is still reported.
        assertEquals(Set.of("cluster:c1"), platformDimensions("POD", "", "CLUSTER", "c1"));
        // Fields from the VCAP_APPLICATION JSON and the CF_INSTANCE_* values are used and APP is
        // left out; an escaped quote in the JSON is decoded.
        assertEquals(Set.of("application_name:shop", "space_name:dev", "cf_instance_guid:g1", "cf_instance_index:0"),
                platformDimensions("VCAP_APPLICATION", "{\"application_name\":\"shop\", \"space_name\": \"dev\"}",
                        "CF_INSTANCE_GUID", "g1", "CF_INSTANCE_INDEX", "0", "APP", "shop"));
        assertEquals(Set.of("application_name:a\"b"), platformDimensions("VCAP_APPLICATION", "{\"application_name\":\"a\\\"b\"}"));

        // disablePlatformDimensions drops APP as well.
        client = udpBuilder("APP", "shop").disablePlatformDimensions().build();
        client.increment("hits");
        assertEquals("hits:1|c", udp.receive());
    }

    /**
     * Sends one counter with platform dimensions on and returns its #-part split at commas, so the
     * order of dimensions does not matter.
     */
    private Set<String> platformDimensions(String... pairs) throws IOException {
        try (MetricsClient c = udpBuilder(pairs).build()) {
            c.increment("hits");
            String line = udp.receive();
            assertTrue(line.startsWith("hits:1|c|#"), line);
            return Set.of(line.substring("hits:1|c|#".length()).split(","));
        }
    }

    @Test
    void oversizeMessageIsRejectedAndLaterOnesSent() {
        try (StdoutCapture out = new StdoutCapture()) {
            client = new StatsdClientBuilder(env()).channelType(StatsdClientBuilder.ChannelType.STDOUT)
                    .maxMessageSize(128).disablePlatformDimensions().errorCallback(errors::add).build();
            client.attribute("before", "ok");
            // Sixty two-byte é characters push the line past 128 bytes; it is rejected with its
            // length while the lines before and after are printed.
            client.attribute("name", "é".repeat(60));
            client.attribute("after", "ok");
            assertTrue(waitFor(() -> out.text().contains("after:2|a|ok")), out.text());
            assertFalse(out.text().contains("name:"));
        }
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage().startsWith("Message length 132 exceeds maximum size 128"));
    }

    @Test
    void senderDropsOversizeMessageAndSendsLaterOnes() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Each sender runs on its own daemon thread: the long first message gives exactly one
        // error, and the short one after it still arrives.
        for (StatsdSender sender : List.of(
                new QueuingStatsdSender(new UdpStatsdChannel(StatsdDestination.of(loopback, udp.port())), 16, 10,
                        Duration.ZERO, errors::add),
                new UdpStatsdSender(loopback, udp.port(), 16, 10, errors::add))) {
            errors.clear();
            Thread thread = new Thread(sender);
            thread.setDaemon(true);
            thread.start();
            sender.submit("a_very_long_metric_name:1|c".getBytes(StandardCharsets.UTF_8));
            sender.submit("ok:1|c".getBytes(StandardCharsets.UTF_8));
            assertEquals("ok:1|c", udp.receive());
            assertEquals(1, errors.size());
            sender.close();
        }
    }

    @Test
    void quietStartupSilencesOnlySenderErrors() throws Exception {
        int deadPort;
        // Binding and then closing a server socket yields a loopback port with nothing listening,
        // so TCP connects fail.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            deadPort = s.getLocalPort();
        }
        client = new StatsdClientBuilder(env("STATSD_PROTOCOL", "TCP")).port(deadPort)
                .quietStartup(Duration.ofMinutes(1)).disablePlatformDimensions().errorCallback(errors::add).build();
        client.increment("");
        Thread.sleep(300);
        assertEquals(1, errors.size());
        assertInstanceOf(IllegalArgumentException.class, errors.get(0));
        client.close();

        errors.clear();
        // Without quietStartup, the same dead port yields an IOException in the callback.
        client = new StatsdClientBuilder(env("STATSD_PROTOCOL", "TCP")).port(deadPort)
                .disablePlatformDimensions().errorCallback(errors::add).build();
        assertTrue(waitFor(() -> errors.stream().anyMatch(e -> e instanceof IOException)));
    }

    @Test
    void closeStopsSending() throws IOException {
        udpClient();
        client.increment("a");
        assertEquals("a:1|c", udp.receive());
        client.close();
        // After close, calls are accepted but nothing more arrives within 300 ms.
        client.increment("b");
        assertNull(udp.receive(300));
    }

    /**
     * Accepts one connection on 127.0.0.1 and collects the lines it receives.
     */
    private static final class TcpServer implements AutoCloseable {

        private final ServerSocket server = new ServerSocket();
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        /**
         * Volatile because the accept thread sets it while close runs on the test thread.
         */
        private volatile Socket socket;

        TcpServer(int port) throws IOException {
            // Address reuse lets the second server bind the port the first one just released.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            Thread t = new Thread(() -> {
                try (Socket s = server.accept()) {
                    socket = s;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    // Lines are queued as they arrive so the test can poll with a timeout; the
                    // loop ends when the client disconnects or close shuts the socket.
                    for (String line; (line = reader.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (IOException ex) {
                    // closed by the test
                }
            });
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return server.getLocalPort();
        }

        @Override
        public void close() throws IOException {
            // Closing the server ends a pending accept, and closing the accepted socket ends the
            // reader loop.
            server.close();
            if (socket != null) {
                socket.close();
            }
        }
    }
}
