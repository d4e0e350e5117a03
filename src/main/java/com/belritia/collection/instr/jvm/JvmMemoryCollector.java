/*
 * Reads heap and non-heap totals, each memory pool, each garbage collector and each buffer pool
 * from MXBeans on every collect call and reports them as gauges through the base class. collect
 * runs these five steps in a fixed order on the calling thread, so an exception in one step skips
 * the steps after it, and JvmMetrics passes that exception to its error callback. Dimension sets
 * are built once per pool or collector name and kept in four concurrent maps, so later intervals
 * reuse the same set objects.
 */
package com.belritia.collection.instr.jvm;

import com.belritia.collection.datamodel.Unit;
import com.belritia.collection.instr.Dimension;
import com.belritia.collection.instr.MetricsClient;
import com.belritia.collection.instr.jvm.JvmConstants.Dimensions;
import com.belritia.collection.instr.jvm.JvmConstants.MetricNames;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.lang.management.MemoryUsage;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

class JvmMemoryCollector extends JvmMetricsCollectorBase {

    /**
     * Immutable single-dimension sets shared by the heap and non-heap totals and copied as the
     * starting point of every pool dimension set.
     */
    private static final Set<Dimension> MEM_TYPE_HEAP = Set.of(Dimension.of(Dimensions.MEMORY_TYPE, "heap"));
    private static final Set<Dimension> MEM_TYPE_NON_HEAP = Set.of(Dimension.of(Dimensions.MEMORY_TYPE, "non-heap"));

    /**
     * Heap and non-heap pools use separate maps so a cached set always carries the matching
     * memory_type; keys are MXBean names and entries are never removed, so each map grows by one
     * entry per distinct name seen.
     */
    private final Map<String, Set<Dimension>> heapPoolDimensionCache = new ConcurrentHashMap<>();
    private final Map<String, Set<Dimension>> nonHeapPoolDimensionCache = new ConcurrentHashMap<>();
    private final Map<String, Set<Dimension>> gcDimensionCache = new ConcurrentHashMap<>();
    private final Map<String, Set<Dimension>> bufferPoolDimensionCache = new ConcurrentHashMap<>();

    JvmMemoryCollector(MetricsClient client,
                       Consumer<Throwable> errorCallback,
                       MXBeanSupplier mxBeanSupplier) {
        super(client, errorCallback, mxBeanSupplier);
    }

    @Override
    public void collect() {
        final MemoryMXBean memoryMXBean = mxBeanSupplier().getMemoryMXBean();
        emitMemoryMetrics(memoryMXBean.getHeapMemoryUsage(), MEM_TYPE_HEAP);
        emitMemoryMetrics(memoryMXBean.getNonHeapMemoryUsage(), MEM_TYPE_NON_HEAP);
        emitMemoryPoolMetrics();
        emitGcMetrics();
        emitBufferPoolMetrics();
    }

    private void emitMemoryMetrics(MemoryUsage usage, Set<Dimension> dims){
        gauge(MetricNames.MEMORY_USED, usage.getUsed(), Unit.BYTES, dims);
        gauge(MetricNames.MEMORY_COMMITTED, usage.getCommitted(), Unit.BYTES, dims);
        // MemoryUsage reports -1 when the maximum is undefined, so no max gauge is sent instead of
        // a -1 reading.
        long max = usage.getMax();
        if (max != -1){
            gauge(MetricNames.MEMORY_MAX, max, Unit.BYTES, dims);
        }
    }

    private void emitMemoryPoolMetrics(){
        for (final MemoryPoolMXBean pool : mxBeanSupplier().getMemoryPoolMXBeans()){
            final MemoryUsage usage = pool.getUsage();
            final String poolName = pool.getName();
            // MemoryPoolMXBean.getUsage returns null once a pool is no longer valid; such pools
            // are skipped for this interval.
            if (usage == null){
                continue;
            }
            // MemoryType has only HEAP and NON_HEAP, so every pool with usage lands in one of the
            // two branches.
            if (pool.getType() == MemoryType.HEAP){
                emitMemoryPoolMetrics(poolName, usage, heapPoolDimensionCache, MEM_TYPE_HEAP);
            } else if (pool.getType() == MemoryType.NON_HEAP){
                emitMemoryPoolMetrics(poolName, usage, nonHeapPoolDimensionCache, MEM_TYPE_NON_HEAP);
            }
        }
    }

    private void emitMemoryPoolMetrics(String pool, MemoryUsage usage, Map<String, Set<Dimension>> dimensionCache, Set<Dimension> memTypeDims){

        final Set<Dimension> dims = poolDimensions(dimensionCache, memTypeDims, pool);

        gauge(MetricNames.MEMORY_POOL_USED, usage.getUsed(), Unit.BYTES, dims);
        gauge(MetricNames.MEMORY_POOL_COMMITTED, usage.getCommitted(), Unit.BYTES, dims);

        final long max = usage.getMax();
        if (max != -1){
            gauge(MetricNames.MEMORY_POOL_MAX, max, Unit.BYTES, dims);
        }
    }

    /**
     * A plain get then put: two threads missing at once may each build a set, but both hold the
     * same dimensions, so the later put replaces an equal value. Example: heap pool X yields
     * {memory_type=heap, pool=X}.
     */
    private Set<Dimension> poolDimensions(final Map<String, Set<Dimension>> cache, final Set<Dimension> memTypeDims, final String pool){
        Set<Dimension> dims = cache.get(pool);
        if (dims == null){
            // Copies the shared set into a mutable one before adding the pool dimension; adding to
            // a Set.of set would throw UnsupportedOperationException.
            dims = new HashSet<>(memTypeDims);
            dims.add(Dimension.of(Dimensions.POOL, pool));
            cache.put(pool, dims);
        }

        return dims;
    }

    private void emitGcMetrics(){
        for (final GarbageCollectorMXBean gc : mxBeanSupplier().getGarbageCollectorMXBeans()){
            final Set<Dimension> dimensions = gcDimensions(gc.getName());

            // Count and time are cumulative since JVM start and are sent as gauges; the MXBean's
            // -1 for an undefined value is passed through unchanged.
            gauge(MetricNames.GC_COUNT, gc.getCollectionCount(), Unit.NONE, dimensions);
            gauge(MetricNames.GC_TIME, gc.getCollectionTime(), Unit.MILLISECONDS, dimensions);
        }
    }

    private Set<Dimension> gcDimensions(String gc){
        return cachedDimension(gcDimensionCache, gc, Dimensions.GARBAGE_COLLECTOR);
    }

    /**
     * The plain get skips computeIfAbsent on the usual hit path; on a miss computeIfAbsent stores
     * one singleton set, e.g. buffer pool direct maps to {pool=direct}.
     */
    private Set<Dimension> cachedDimension(Map<String, Set<Dimension>> map, String key, String dimensionName){
        Set<Dimension> cached = map.get(key);
        return cached == null ? map.computeIfAbsent(key, k -> Collections.singleton(Dimension.of(dimensionName, key))) : cached;
    }

    private void emitBufferPoolMetrics(){
        for (final BufferPoolMXBean pool : mxBeanSupplier().getBufferPoolMXBeans()){
            final Set<Dimension> dimensions = bufferPoolDimensions(pool.getName());

            // Capacity and used memory are sent in BYTES, while the buffer count goes through the
            // unit-less overload.
            gauge(MetricNames.BUFFER_POOL_CAPACITY, pool.getTotalCapacity(), Unit.BYTES, dimensions);
            gauge(MetricNames.BUFFER_POOL_USED, pool.getMemoryUsed(), Unit.BYTES, dimensions);
            gauge(MetricNames.BUFFER_POOL_COUNT, pool.getCount(), dimensions);
        }
    }

    private Set<Dimension> bufferPoolDimensions(String bufferPool){
        return cachedDimension(bufferPoolDimensionCache, bufferPool, Dimensions.POOL);
    }

}
