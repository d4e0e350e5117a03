/*
 * Resolves dimensions outside Kubernetes and Cloud Foundry from the APP and HOSTNAME variables
 * plus the environment-variable forms of four OpenTelemetry service and host attributes.
 */
package com.belritia.collection.instr.statsd.env;

import com.belritia.collection.instr.Dimension;

import io.opentelemetry.semconv.ServiceAttributes;
import io.opentelemetry.semconv.incubating.HostIncubatingAttributes;

import java.util.Set;

final class DefaultDimensionResolver extends AbstractDimensionResolver {
    static final String APP_VAR = "APP";
    static final String HOSTNAME_VAR = "HOSTNAME";

    DefaultDimensionResolver(EnvironmentVariableResolver variableResolver) {
        super(variableResolver);
    }

    @Override
    public Set<Dimension> resolve() {
        Set<Dimension> set = super.resolve();
        this.addDimension(set, APP_VAR);
        this.addDimension(set, HOSTNAME_VAR);
        this.addOtelDimension(set, ServiceAttributes.SERVICE_NAMESPACE.getKey());
        this.addOtelDimension(set, ServiceAttributes.SERVICE_NAME.getKey());
        this.addOtelDimension(set, ServiceAttributes.SERVICE_INSTANCE_ID.getKey());
        this.addOtelDimension(set, HostIncubatingAttributes.HOST_NAME.getKey());
        return set;
    }
}
