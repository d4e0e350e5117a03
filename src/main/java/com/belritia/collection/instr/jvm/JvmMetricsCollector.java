package com.belritia.collection.instr.jvm;

/**
 * <p>Collects metrics from the JVM and provides them to a {@link MetricsClient}.
 *
 * @see JvmOsCollector
 * @see JvmMemoryCollector
 * @see JvmThreadCollector
 * @see JvmRuntimeCollector
 */
public interface JvmMetricsCollector {

    /**
     * <p>Implement this method to collect metrics from the JVM. This method is invoked on a regular
     * schedule by {@link JvmMetrics}.
     *
     */
    void collect();
}
