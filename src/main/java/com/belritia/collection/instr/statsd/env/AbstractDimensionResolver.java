/*
 * Turns environment variables into a set of Dimension values for subclasses. resolve starts a
 * fresh set. The add helpers read a variable through the injected resolver and add a dimension
 * only when the value is not blank. addDimension uses either the lower-cased variable name or a
 * mapped OpenTelemetry key as the dimension key.
 */
package com.belritia.collection.instr.statsd.env;

import com.belritia.collection.instr.Dimension;
import com.belritia.collection.instr.InstrumentationUtils;

import java.util.HashSet;
import java.util.Set;

abstract class AbstractDimensionResolver implements DimensionResolver {
    private static final String USE_OTEL_NAMES_ENV_VAR = "USE_OTEL_NAMES";
    /**
     * Lower-cases the name and turns underscores into dots, so USE_OTEL_NAMES becomes
     * use.otel.names.
     */
    private static final String USE_OTEL_NAMES_SYS_PROP = USE_OTEL_NAMES_ENV_VAR.toLowerCase().replace('_', '.');
    /**
     * Read once at class load for the whole process; only presence counts, so even a value of
     * false turns it on.
     */
    private static final boolean USE_OTEL_NAMES = System.getenv(USE_OTEL_NAMES_ENV_VAR) != null
            || System.getProperty(USE_OTEL_NAMES_SYS_PROP) != null;

    private final EnvironmentVariableResolver variableResolver;
    private boolean forceOtelNames;

    protected AbstractDimensionResolver(EnvironmentVariableResolver variableResolver) {
        this.variableResolver = variableResolver;
    }

    @Override
    public Set<Dimension> resolve() {
        return new HashSet<>();
    }

    protected EnvironmentVariableResolver getVariableResolver() {
        return variableResolver;
    }

    protected void addDimension(Set<Dimension> set, String env) {
        String val = this.variableResolver.getenv(env);
        if (!InstrumentationUtils.isBlank(val)) {
            // Use the OpenTelemetry key when enabled and a mapping exists, otherwise the lower-cased variable name
            String key = !USE_OTEL_NAMES && !forceOtelNames || !OtelDimensionKeyMappings.ENV_VAR_TO_OTEL_KEY_MAPPINGS.containsKey(env) ? env.toLowerCase() : OtelDimensionKeyMappings.ENV_VAR_TO_OTEL_KEY_MAPPINGS.get(env);
            set.add(Dimension.of(key, val));
        }

    }

    protected final void addOtelDimension(Set<Dimension> set, String key) {
        String val = this.variableResolver.getenv(InstrumentationUtils.otelToEnv(key));
        if (!InstrumentationUtils.isBlank(val)) {
            set.add(Dimension.of(key, val));
        }
    }

    /**
     * Nothing clears the flag, and it affects only addDimension calls made after it.
     */
    final void setForceOtelNames() {
        this.forceOtelNames = true;
    }
}
