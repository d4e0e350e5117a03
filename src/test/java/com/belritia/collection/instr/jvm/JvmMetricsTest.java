/*
 * Tests JvmMetrics against a loopback UDP listener. With no collectors chosen, one metric of each
 * kind arrives; choosing collectors limits output to those plus any custom ones; and only one
 * instance may exist at a time. The agent entry point is also tested: it parses a comma-separated
 * option string or rejects it with an exact message. tearDown closes the metrics, their client and
 * the listener, and clears the single instance so the next test can build again.
 */
package com.belritia.collection.instr.jvm;

import com.belritia.collection.instr.MetricsClient;
import com.belritia.collection.instr.TestSupport.StdoutCapture;
import com.belritia.collection.instr.TestSupport.UdpListener;
import com.belritia.collection.instr.statsd.StatsdClientBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.belritia.collection.instr.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JvmMetricsTest {

    /**
     * One prefix per collector group; the first test waits until a line starting with each prefix
     * has been received.
     */
    private static final List<String> ALL_KINDS = List.of("jvm_memory_used:", "jvm_memory_pool_used:", "jvm_gc_count:",
            "jvm_buffer_pool_used:", "jvm_threads_state:", "jvm_runtime_uptime:", "jvm_os_name:");

    private final UdpListener udp;
    private MetricsClient client;
    private JvmMetrics metrics;

    JvmMetricsTest() throws IOException {
        udp = new UdpListener();
    }

    @AfterEach
    void tearDown() {
        if (metrics != null) {
            metrics.close();
            metrics.getClient().close();
        }
        // Needed because, while an instance exists, a second build throws, as
        // allowsOneInstancePerJvm shows.
        JvmMetrics.clearInstance();
        udp.close();
    }

    private JvmMetricsBuilder builder() {
        // Platform dimensions are off, so lines carry only the dimensions the JVM metrics add,
        // which the exact pattern in the first test relies on.
        client = new StatsdClientBuilder().port(udp.port()).disablePlatformDimensions().build();
        return new JvmMetricsBuilder().client(client).reportingInterval(1, TimeUnit.SECONDS);
    }

    private static boolean seen(List<String> lines, String prefix) {
        return lines.stream().anyMatch(l -> l.startsWith(prefix));
    }

    @Test
    void sendsEveryKindOfJvmMetricWhenNoneIsChosen() throws IOException {
        metrics = builder().build();
        List<String> lines = udp.receiveUntil(l -> ALL_KINDS.stream().allMatch(k -> seen(l, k)));
        ALL_KINDS.forEach(k -> assertTrue(seen(lines, k), k));
        // Heap usage is a gauge in bytes with a memory_type dimension, for example
        // jvm_memory_used:1.2E8|g|u:bytes|#memory_type:heap.
        assertTrue(lines.stream().anyMatch(l -> l.matches("jvm_memory_used:[0-9.E]+\\|g\\|u:bytes\\|#memory_type:heap")));
    }

    @Test
    void sendsOnlyChosenAndCustomCollectors() throws IOException {
        metrics = builder().collectRuntimeMetrics().addCollector(() -> client.increment("custom")).build();
        // Waiting for both the custom counter and a runtime metric ensures a reporting pass has
        // been received before checking what is absent.
        List<String> lines = udp.receiveUntil(l -> seen(l, "custom:1|c") && seen(l, "jvm_runtime_vm_spec_version:"));
        assertTrue(seen(lines, "custom:1|c") && seen(lines, "jvm_runtime_uptime:"), lines::toString);
        assertFalse(seen(lines, "jvm_memory") || seen(lines, "jvm_threads") || seen(lines, "jvm_os"), lines::toString);
    }

    @Test
    void allowsOneInstancePerJvm() {
        metrics = builder().build();
        // After clearInstance a new instance builds; it is closed at once because the field still
        // refers to the first one, which tearDown closes.
        assertThrows(IllegalStateException.class, () -> new JvmMetricsBuilder().client(client).build());
        JvmMetrics.clearInstance();
        new JvmMetricsBuilder().client(client).build().close();
    }

    @Test
    void agentSendsJvmMetricsByChosenChannel() {
        try (StdoutCapture out = new StdoutCapture()) {
            // Spaces after commas are tolerated, dimension may be a bare key, and log is passed
            // without a value.
            metrics = JvmMetricsAgent.start("protocol=stdout, reportingInterval=1000,collect=threading,"
                    + "dimension=env:ci,dimension=bare,log,maxMessageSize=512,workerThreads=1");
            assertTrue(waitFor(() -> out.text().contains("jvm_threads_peak:")), out.text());
            // Stdout lines carry the statsd message prefix and the dimensions env:ci and bare.
            assertTrue(out.text().matches("(?s).*statsd message: jvm_threads_peak:[0-9.]+\\|g\\|#env:ci,bare\\b.*"), out.text());
            // Only threading was chosen, so no runtime metrics appear.
            assertFalse(out.text().contains("jvm_runtime"));
        }
    }

    @Test
    void agentRejectsBadArgumentsWithTheReason() {
        // Each row pairs an agent argument string with the exact exception message expected: for
        // example, reportingInterval below 1000 and workerThreads below 1 are rejected, and
        // dimension=a=b is rejected as a whole.
        String[][] cases = {
            {"protocol=http", "Invalid protocol option 'http'"},
            {"collect=disk", "Invalid collect option 'disk'"},
            {"collect", "collect argument requires a value"},
            {"reportingInterval=999", "reportingInterval must be 1000 or greater"},
            {"maxMessageSize=big", "maxMessageSize is invalid: 'big'"},
            {"workerThreads=0", "workerThreads must be 1 or greater"},
            {"speed=1", "Invalid argument 'speed'"},
            {"dimension=a=b", "Invalid argument 'dimension=a=b'"},
        };
        for (String[] c : cases) {
            assertEquals(c[1], assertThrows(IllegalArgumentException.class, () -> JvmMetricsAgent.start(c[0])).getMessage());
        }
    }
}
