/*
 * Gives collectors shared access to one MetricsClient, an error callback and an MXBean supplier,
 * and sends every reading through gauge or attribute helpers. The shorter overloads fill in
 * Unit.NONE and an empty dimension set, so every call ends at the four-argument gauge or the
 * three-argument attribute, the only places that call the client.
 */
package com.belritia.collection.instr.jvm;

import com.belritia.collection.datamodel.Unit;
import com.belritia.collection.instr.Dimension;
import com.belritia.collection.instr.InstrumentationUtils;
import com.belritia.collection.instr.MetricsClient;

import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

/**
 * <p>Base class for building collectors.
 */
public abstract class JvmMetricsCollectorBase implements JvmMetricsCollector {

    /**
     * Set once in the constructor and kept private, so subclasses reach them only through the
     * accessors below.
     */
    private final MXBeanSupplier mxBeanSupplier;
    private final MetricsClient client;
    private final Consumer<Throwable> errorCallback;

    protected JvmMetricsCollectorBase(final MetricsClient client,
                                      final Consumer<Throwable> errorCallback,
                                      final MXBeanSupplier supplier){
        this.client = client;
        this.errorCallback = errorCallback;
        this.mxBeanSupplier = supplier;
    }

    protected MXBeanSupplier mxBeanSupplier(){
        return mxBeanSupplier;
    }

    protected Consumer<Throwable> errorCallback(){
        return errorCallback;
    }

    protected void attribute(final String metric, final String value){
        attribute(metric, value, Collections.emptySet());
    }

    protected void attribute(final String metric, final String value, final Set<Dimension> dimensions){
        // Blank values are dropped instead of sent; what counts as blank is decided by
        // InstrumentationUtils.isBlank.
        if (!InstrumentationUtils.isBlank(value)){
            client.attribute(metric, value, dimensions);
        }
    }

    protected void gauge(final String metric, final double value){
        gauge(metric, value, Unit.NONE, Collections.emptySet());
    }

    protected void gauge(final String metric, final double value, final Unit unit){
        gauge(metric, value, unit, Collections.emptySet());
    }

    protected void gauge(final String metric, final double value, final Set<Dimension> dims){
        gauge(metric, value, Unit.NONE, dims);
    }

    /**
     * The value is a double, so long readings such as byte counts are widened, and counts above
     * 2^53 lose precision.
     */
    protected void gauge(final String metric, final double value, final Unit unit, final Set<Dimension> dims){
        client.gauge(metric, value, unit, dims);
    }

}
