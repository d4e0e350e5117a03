/*
 * Checks that forced OpenTelemetry naming renames only mapped environment variables, keeping
 * others such as CF_INSTANCE_GUID as lowercase keys.
 */
package com.belritia.collection.instr.statsd.env;

import com.belritia.collection.instr.Dimension;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static com.belritia.collection.instr.TestSupport.env;
import static org.junit.jupiter.api.Assertions.assertEquals;

class DimensionResolverTest {

    private static Set<Dimension> otelNames(String... pairs) {
        // The cast reaches setForceOtelNames, which is set before resolve; pairs alternate
        // variable name and value.
        AbstractDimensionResolver resolver = (AbstractDimensionResolver) DimensionResolverFactory.create(env(pairs));
        resolver.setForceOtelNames();
        return resolver.resolve();
    }

    @Test
    void otelNamesReplaceMappedVariableNamesOnly() {
        // APP and SERVICE_NAME both become service.name, giving two entries with that key.
        assertEquals(Set.of(Dimension.of("service.name", "shop"), Dimension.of("service.name", "svc"),
                Dimension.of("host.name", "h1")), otelNames("APP", "shop", "SERVICE_NAME", "svc", "HOSTNAME", "h1"));
        assertEquals(Set.of(Dimension.of("k8s.pod.name", "p1"), Dimension.of("k8s.cluster.name", "c1")),
                otelNames("POD", "p1", "K8S_POD_NAME", "p1", "CLUSTER", "c1"));
        assertEquals(Set.of(Dimension.of("cf_instance_guid", "g1")), otelNames("CF_INSTANCE_GUID", "g1"));
    }
}
