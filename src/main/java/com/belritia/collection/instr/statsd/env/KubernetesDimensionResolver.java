/*
 * Resolves Kubernetes dimensions from the legacy CLUSTER, POD, CONTAINER, NAMESPACE and NODE
 * variables, the environment-variable forms of the k8s.* attributes, and three service attributes.
 * It also builds KUBE_INDICATORS, which the factory uses to detect Kubernetes.
 */
package com.belritia.collection.instr.statsd.env;

import com.belritia.collection.instr.Dimension;
import com.belritia.collection.instr.InstrumentationUtils;

import io.opentelemetry.semconv.ServiceAttributes;
import io.opentelemetry.semconv.incubating.K8sIncubatingAttributes;

import java.util.HashSet;
import java.util.Set;

final class KubernetesDimensionResolver extends AbstractDimensionResolver {
    static final String CLUSTER_VAR = "CLUSTER";
    static final String POD_VAR = "POD";
    static final String CONTAINER_VAR = "CONTAINER";
    static final String NAMESPACE_VAR = "NAMESPACE";
    static final String NODE_VAR = "NODE";
    static final Set<String> LEGACY_KUBE_VARS = Set.of(CLUSTER_VAR, POD_VAR, CONTAINER_VAR, NAMESPACE_VAR, NODE_VAR);
    static final Set<String> OTEL_KUBE_ATTRIBUTES = Set.of(K8sIncubatingAttributes.K8S_CLUSTER_NAME.getKey(), K8sIncubatingAttributes.K8S_POD_NAME.getKey(), K8sIncubatingAttributes.K8S_CONTAINER_NAME.getKey(), K8sIncubatingAttributes.K8S_NAMESPACE_NAME.getKey(), K8sIncubatingAttributes.K8S_NODE_NAME.getKey());
    /**
     * A mutable set filled only by the static block below. Of the legacy names it holds only POD,
     * so CLUSTER alone does not mark the environment as Kubernetes.
     */
    static final Set<String> KUBE_INDICATORS = new HashSet<>();

    KubernetesDimensionResolver(EnvironmentVariableResolver variableResolver) {
        super(variableResolver);
    }

    @Override
    public Set<Dimension> resolve() {
        Set<Dimension> dims = super.resolve();
        LEGACY_KUBE_VARS.forEach((k) -> this.addDimension(dims, k));
        OTEL_KUBE_ATTRIBUTES.forEach((k) -> this.addOtelDimension(dims, k));
        this.addOtelDimension(dims, ServiceAttributes.SERVICE_NAMESPACE.getKey());
        this.addOtelDimension(dims, ServiceAttributes.SERVICE_NAME.getKey());
        this.addOtelDimension(dims, ServiceAttributes.SERVICE_INSTANCE_ID.getKey());
        return dims;
    }

    static {
        KUBE_INDICATORS.add(POD_VAR);
        for (String s : OTEL_KUBE_ATTRIBUTES) {
            KUBE_INDICATORS.add(InstrumentationUtils.otelToEnv(s));
        }

    }
}
