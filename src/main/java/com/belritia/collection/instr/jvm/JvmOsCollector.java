package com.belritia.collection.instr.jvm;

import com.belritia.collection.datamodel.Unit;
import com.belritia.collection.instr.MetricsClient;

import java.lang.management.OperatingSystemMXBean;
import java.util.function.Consumer;

/**
 * Publishes the OS load average as a gauge and the OS name, arch, version and processor count as
 * attributes on each collect.
 */
class JvmOsCollector extends JvmMetricsCollectorBase {
    private final OperatingSystemMXBean mxbean;

    JvmOsCollector(final MetricsClient client, final Consumer<Throwable> errorCallback,
            final MXBeanSupplier mxBeanSupplier) {
        super(client, errorCallback, mxBeanSupplier);
        this.mxbean = mxBeanSupplier.getOperatingSystemMXBean();
    }

    @Override
    public void collect() {
        // A negative load average means it is not available on this platform
        double loadAverage = mxbean.getSystemLoadAverage();
        if (loadAverage >= 0) {
            gauge("jvm_os_system_load_average", loadAverage, Unit.NONE);
        }

        // A SecurityException from any getter goes to the error callback, and the attributes after
        // it are skipped for this pass.
        try {
            attribute("jvm_os_name", mxbean.getName());
            attribute("jvm_os_arch", mxbean.getArch());
            attribute("jvm_os_version", mxbean.getVersion());
            attribute("jvm_os_available_processors", String.valueOf(mxbean.getAvailableProcessors()));
        } catch (SecurityException ex) {
            errorCallback().accept(ex);
        }
    }
}
