/*
 * Counts live threads by state and reports one gauge per Thread.State, tagged with that state as
 * its dimension. It then reports the live, daemon, peak and started thread totals and the sizes of
 * both deadlock sets. The count array and dimension sets are built once and shared by every
 * collect call, so two calls running at once would mix their counts.
 */
package com.belritia.collection.instr.jvm;

import com.belritia.collection.instr.Dimension;
import com.belritia.collection.instr.MetricsClient;
import com.belritia.collection.instr.jvm.JvmConstants.Dimensions;
import com.belritia.collection.instr.jvm.JvmConstants.MetricNames;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

class JvmThreadCollector extends JvmMetricsCollectorBase {
    /**
     * Cached once; a state's ordinal indexes both stateCounts and stateDimensions.
     */
    private static final Thread.State[] THREAD_STATES = Thread.State.values();

    private final ThreadMXBean bean;
    private final int[] stateCounts;
    /**
     * Holds one single-element dimension set per state, prebuilt so collect allocates none.
     */
    private final List<Set<Dimension>> stateDimensions;

    JvmThreadCollector(MetricsClient client, Consumer<Throwable> errorCallback, MXBeanSupplier mxBeanSupplier) {
        super(client, errorCallback, mxBeanSupplier);
        this.bean = mxBeanSupplier.getThreadMXBean();
        stateCounts = new int[THREAD_STATES.length];
        stateDimensions = new ArrayList<>(THREAD_STATES.length);
        for (final Thread.State s : THREAD_STATES) {
            stateDimensions.add(Collections.singleton(Dimension.of(Dimensions.THREAD_STATE, s.toString())));
        }
    }

    @Override
    public void collect() {
        // The array is reused, so it must be zeroed here or counts would add up across calls.
        Arrays.fill(stateCounts, 0);
        try {
            final long[] allThreads = bean.getAllThreadIds();

            final ThreadInfo[] infos = bean.getThreadInfo(allThreads);
            // getThreadInfo returns one entry per requested id, in the same order, so i indexes
            // both arrays.
            for (int i = 0; i < allThreads.length; i++) {
                final ThreadInfo info = infos[i];
                // There is no atomicity guarantee on this call so
                // the info could be null if the thread has finished.
                if (info != null) {
                    final Thread.State state = info.getThreadState();
                    if (state != null) {
                        stateCounts[state.ordinal()] += 1;
                    }
                }
            }

            // Every state is reported, including zeros: with no BLOCKED threads, a gauge of 0 is
            // still written for BLOCKED.
            for (final Thread.State state : THREAD_STATES) {
                gauge(MetricNames.THREADS_STATE, stateCounts[state.ordinal()], stateDimensions.get(state.ordinal()));
            }
        } catch (IllegalArgumentException | SecurityException ex) {
            // A failure here skips all per-state gauges for this call, but the totals below still
            // run.
            errorCallback().accept(ex);
        }

        gauge(MetricNames.THREADS, bean.getThreadCount());
        gauge(MetricNames.THREADS_DAEMON, bean.getDaemonThreadCount());
        gauge(MetricNames.THREADS_PEAK, bean.getPeakThreadCount());
        gauge(MetricNames.THREADS_STARTED, bean.getTotalStartedThreadCount());
        emitThreadCount(bean::findDeadlockedThreads, MetricNames.THREADS_DEADLOCKED);
        emitThreadCount(bean::findMonitorDeadlockedThreads, MetricNames.THREADS_MONITOR_DEADLOCKED);
    }

    /**
     * Reports how many thread ids the finder returns. The finders return null when no threads are
     * deadlocked, which counts as 0. UnsupportedOperationException writes no gauge, and
     * SecurityException goes to the error callback.
     */
    private void emitThreadCount(Supplier<long[]> supplier, String metric) {
        try {
            final long[] threads = supplier.get();
            gauge(metric, threads == null ? 0D : threads.length);
        } catch (UnsupportedOperationException e) {
            // Platform doesn't support metric.
        } catch (SecurityException ex) {
            errorCallback().accept(ex);
        }
    }
}
