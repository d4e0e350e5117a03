package com.belritia.collection.instr.jvm;

import com.belritia.collection.datamodel.Unit;
import com.belritia.collection.instr.MetricsClient;

import java.lang.management.RuntimeMXBean;
import java.util.function.Consumer;

/**
 * Publishes JVM start time and uptime as gauges, plus the VM name, vendor, version and spec
 * details as attributes.
 */
class JvmRuntimeCollector extends JvmMetricsCollectorBase {
    private final RuntimeMXBean runtimeMXBean;

    JvmRuntimeCollector(final MetricsClient client, final Consumer<Throwable> errorCallback,
            final MXBeanSupplier mxBeanSupplier) {
        super(client, errorCallback, mxBeanSupplier);
        this.runtimeMXBean = mxBeanSupplier.getRuntimeMXBean();
    }

    @Override
    public void collect() {
        // Start time is an instant in epoch milliseconds, while uptime is an elapsed duration in
        // milliseconds, hence the different units.
        gauge("jvm_runtime_start_time", runtimeMXBean.getStartTime(), Unit.EPOCH_MILLISECONDS);
        gauge("jvm_runtime_uptime", runtimeMXBean.getUptime(), Unit.MILLISECONDS);

        // Nothing is caught here, so a failing getter ends collect and skips the remaining
        // attributes.
        attribute("jvm_runtime_name", runtimeMXBean.getName());
        attribute("jvm_runtime_vm_name", runtimeMXBean.getVmName());
        attribute("jvm_runtime_vm_vendor", runtimeMXBean.getVmVendor());
        attribute("jvm_runtime_vm_version", runtimeMXBean.getVmVersion());
        attribute("jvm_runtime_vm_spec_name", runtimeMXBean.getSpecName());
        attribute("jvm_runtime_vm_spec_vendor", runtimeMXBean.getSpecVendor());
        attribute("jvm_runtime_vm_spec_version", runtimeMXBean.getSpecVersion());
    }
}
