/*
 * Builds a StatsD client with a 1000 ms sampling interval and an error callback that prints stack
 * traces. It sends a count, a gauge, a timer, a unique, an event and an attribute, each with the
 * same region dimension. It then registers a sampled gauge and waits before the try block closes
 * the client.
 */
import com.belritia.collection.datamodel.Severity;
import com.belritia.collection.datamodel.Unit;
import com.belritia.collection.instr.Dimension;
import com.belritia.collection.instr.MetricsClient;
import com.belritia.collection.instr.statsd.StatsdClientBuilder;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Sends one metric of each kind, then samples a gauge for about three intervals. The STATSD_*
 * variables apply, e.g. STATSD_PROTOCOL=STDOUT prints the lines.
 */
public class Example {

    public static void main(String[] args) throws InterruptedException {
        Set<Dimension> dims = Set.of(Dimension.of("region", "eu"));
        try (MetricsClient client = new StatsdClientBuilder()
                .samplingInterval(1000)
                .errorCallback(Throwable::printStackTrace)
                .build()) {
            client.count("orders", 3, dims);
            client.gauge("queue_depth", 42, Unit.NONE, dims);
            client.timer("checkout_time", 1500, TimeUnit.MICROSECONDS, dims);
            client.unique("visitors", "user-17", dims);
            client.event("deploy", "version 1.0 started", Severity.INFO, dims);
            client.attribute("build", "1.0.0", dims);
            // The supplier is read on each sampling pass, so free memory is reported once per 1000
            // ms interval rather than once.
            client.gauge("free_memory", () -> Runtime.getRuntime().freeMemory(), Unit.BYTES, dims);
            // 3500 ms covers about three 1000 ms sampling passes; leaving the try block then
            // closes the client.
            Thread.sleep(3500);
        }
    }
}
