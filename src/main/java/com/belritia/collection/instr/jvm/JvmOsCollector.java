/*
 * Reports operating-system data from an OperatingSystemMXBean fetched once in the constructor.
 * Each collect call writes the system load average as a gauge, then the name, architecture,
 * version and processor count as attributes.
 */
package com.belritia.collection.instr.jvm;

import com.belritia.collection.datamodel.Unit;
import com.belritia.collection.instr.MetricsClient;
import com.belritia.collection.instr.jvm.JvmConstants.MetricNames;

import java.lang.management.OperatingSystemMXBean;
import java.util.function.Consumer;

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
            gauge(MetricNames.OS_LOAD_AVG, loadAverage, Unit.NONE);
        }

        // If any getter here throws SecurityException, the attributes after it are skipped for
        // this call. The exception goes to the error callback instead of leaving collect.
        try {
            attribute(MetricNames.OS_NAME, mxbean.getName());
            attribute(MetricNames.OS_ARCH, mxbean.getArch());
            attribute(MetricNames.OS_VERSION, mxbean.getVersion());
            // The processor count is reported as text, so String.valueOf turns an int such as 8
            // into "8".
            attribute(MetricNames.OS_AVAILABLE_PROC, String.valueOf(mxbean.getAvailableProcessors()));
        } catch (SecurityException ex) {
            errorCallback().accept(ex);
        }
    }
}
