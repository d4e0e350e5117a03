/*
 * Maps legacy variable names to OpenTelemetry keys for addDimension. Variables without an entry
 * keep their lower-cased name.
 */
package com.belritia.collection.instr.statsd.env;

import io.opentelemetry.semconv.ServiceAttributes;
import io.opentelemetry.semconv.incubating.HostIncubatingAttributes;
import io.opentelemetry.semconv.incubating.K8sIncubatingAttributes;

import java.util.Map;

final class OtelDimensionKeyMappings {
    /**
     * Holds seven pairs. Map.of throws IllegalArgumentException at class load if a key is
     * repeated.
     */
    static final Map<String, String> ENV_VAR_TO_OTEL_KEY_MAPPINGS = Map.of(KubernetesDimensionResolver.CLUSTER_VAR, K8sIncubatingAttributes.K8S_CLUSTER_NAME.getKey(), KubernetesDimensionResolver.POD_VAR, K8sIncubatingAttributes.K8S_POD_NAME.getKey(), KubernetesDimensionResolver.CONTAINER_VAR, K8sIncubatingAttributes.K8S_CONTAINER_NAME.getKey(), KubernetesDimensionResolver.NAMESPACE_VAR, K8sIncubatingAttributes.K8S_NAMESPACE_NAME.getKey(), KubernetesDimensionResolver.NODE_VAR, K8sIncubatingAttributes.K8S_NODE_NAME.getKey(), DefaultDimensionResolver.APP_VAR, ServiceAttributes.SERVICE_NAME.getKey(), DefaultDimensionResolver.HOSTNAME_VAR, HostIncubatingAttributes.HOST_NAME.getKey());
}
