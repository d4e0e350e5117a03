/*
 * Reports JVM runtime data from a RuntimeMXBean fetched once in the constructor. Start time and
 * uptime become gauges, and the runtime name plus the VM and specification name, vendor and
 * version become string attributes.
 */
package com.belritia.collection.instr.jvm;

import com.belritia.collection.datamodel.Unit;
import com.belritia.collection.instr.MetricsClient;
import com.belritia.collection.instr.jvm.JvmConstants.MetricNames;

import java.lang.management.RuntimeMXBean;
import java.util.function.Consumer;

class JvmRuntimeCollector extends JvmMetricsCollectorBase {
    private final RuntimeMXBean runtimeMXBean;

    JvmRuntimeCollector(final MetricsClient client, final Consumer<Throwable> errorCallback,
            final MXBeanSupplier mxBeanSupplier) {
        super(client, errorCallback, mxBeanSupplier);
        this.runtimeMXBean = mxBeanSupplier.getRuntimeMXBean();
    }

    @Override
    public void collect() {
        // Start time is an absolute instant, so it uses EPOCH_MILLISECONDS. Uptime is an elapsed
        // span, so it uses plain MILLISECONDS.
        gauge(MetricNames.RUNTIME_START_TIME, runtimeMXBean.getStartTime(), Unit.EPOCH_MILLISECONDS);
        gauge(MetricNames.RUNTIME_UPTIME, runtimeMXBean.getUptime(), Unit.MILLISECONDS);

        // Nothing in this method is caught, so an exception from these getters or from attribute
        // leaves collect to its caller.
        attribute(MetricNames.RUNTIME_NAME, runtimeMXBean.getName());
        attribute(MetricNames.RUNTIME_VM_NAME, runtimeMXBean.getVmName());
        attribute(MetricNames.RUNTIME_VM_VENDOR, runtimeMXBean.getVmVendor());
        attribute(MetricNames.RUNTIME_VM_VERSION, runtimeMXBean.getVmVersion());
        attribute(MetricNames.RUNTIME_VM_SPEC_NAME, runtimeMXBean.getSpecName());
        attribute(MetricNames.RUNTIME_VM_SPEC_VENDOR, runtimeMXBean.getSpecVendor());
        attribute(MetricNames.RUNTIME_VM_SPEC_VERSION, runtimeMXBean.getSpecVersion());
    }
}
