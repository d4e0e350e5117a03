/*
 * Calls each listed MetricsClient method on a NoOpMetricsClient, with fractional rates, negative
 * deltas and a sampler, and passes as long as none of them throws, including the close that ends
 * the try block.
 */
package com.belritia.collection.instr;

import com.belritia.collection.datamodel.Severity;
import com.belritia.collection.datamodel.Unit;
import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.concurrent.TimeUnit;

class NoOpMetricsClientTest {

    private static final Set<Dimension> A = Set.of(Dimension.of("k", "a"));

    @Test
    void noOpClientDoesNothing() {
        try (MetricsClient client = new NoOpMetricsClient()) {
            client.increment("m", A);
            client.decrement("m", 0.5);
            client.count("m", 1, 0.5, A);
            client.gauge("m", 1.0, Unit.BYTES, A);
            // A sampler registration, its removal and a clear are accepted as well.
            client.gauge("m", () -> 1, Unit.BYTES, A);
            client.adjustGauge("m", -1.0, A);
            client.removeGaugeSampler("m", A);
            client.clearGaugeSamplers();
            client.unique("m", "id", A);
            client.timer("m", 1, 0.5, A);
            client.timer("m", 1, TimeUnit.NANOSECONDS, 0.5, A);
            client.event("m", "msg", Severity.INFO, A);
            client.attribute("m", "v", A);
        }
    }
}
