/*
 * Holds the fixed metric names and dimension keys that the JVM collectors pass to the metrics
 * client, so each reported series uses one shared spelling. The outer class and both nested
 * holders are non-instantiable static namespaces; the memory collector, for example, pairs
 * MetricNames.MEMORY_POOL_USED with Dimensions.POOL and Dimensions.MEMORY_TYPE to tag each pool
 * reading.
 */
package com.belritia.collection.instr.jvm;

final class JvmConstants {

    private JvmConstants(){
        // prevent instantiation
    }

    /**
     * Every name carries the jvm_ prefix in snake_case; renaming a constant changes the name sent
     * to the client for every reading of that metric.
     */
    static final class MetricNames {
        static final String MEMORY_USED = "jvm_memory_used";
        static final String MEMORY_COMMITTED = "jvm_memory_committed";
        /**
         * Sent only when the JVM reports a defined maximum; the memory collector skips it when
         * MemoryUsage.getMax() returns -1, and MEMORY_POOL_MAX follows the same rule.
         */
        static final String MEMORY_MAX = "jvm_memory_max";
        static final String MEMORY_POOL_USED = "jvm_memory_pool_used";
        static final String MEMORY_POOL_COMMITTED = "jvm_memory_pool_committed";
        static final String MEMORY_POOL_MAX = "jvm_memory_pool_max";
        static final String BUFFER_POOL_USED = "jvm_buffer_pool_used";
        static final String BUFFER_POOL_CAPACITY = "jvm_buffer_pool_capacity";
        /**
         * Reported without a unit: the memory collector sends it through the gauge overload that
         * fills in Unit.NONE.
         */
        static final String BUFFER_POOL_COUNT = "jvm_buffer_pool_count";
        static final String GC_COUNT = "jvm_gc_count";
        static final String GC_TIME = "jvm_gc_time";
        static final String THREADS = "jvm_threads";
        static final String THREADS_DAEMON = "jvm_threads_daemon";
        static final String THREADS_PEAK = "jvm_threads_peak";
        static final String THREADS_STARTED = "jvm_threads_started";
        static final String THREADS_DEADLOCKED = "jvm_threads_deadlocked";
        static final String THREADS_MONITOR_DEADLOCKED = "jvm_threads_monitor_deadlocked";
        static final String THREADS_STATE = "jvm_threads_state";
        static final String RUNTIME_START_TIME = "jvm_runtime_start_time";
        static final String RUNTIME_UPTIME = "jvm_runtime_uptime";
        static final String RUNTIME_NAME = "jvm_runtime_name";
        static final String RUNTIME_VM_NAME = "jvm_runtime_vm_name";
        static final String RUNTIME_VM_VENDOR = "jvm_runtime_vm_vendor";
        static final String RUNTIME_VM_VERSION = "jvm_runtime_vm_version";
        static final String RUNTIME_VM_SPEC_NAME = "jvm_runtime_vm_spec_name";
        static final String RUNTIME_VM_SPEC_VENDOR = "jvm_runtime_vm_spec_vendor";
        static final String RUNTIME_VM_SPEC_VERSION = "jvm_runtime_vm_spec_version";
        static final String OS_NAME = "jvm_os_name";
        static final String OS_ARCH = "jvm_os_arch";
        static final String OS_VERSION = "jvm_os_version";
        static final String OS_AVAILABLE_PROC = "jvm_os_available_processors";
        static final String OS_LOAD_AVG = "jvm_os_system_load_average";

        private MetricNames(){
            // prevent instantiation
        }
    }

    /**
     * Dimension keys only; their values come from runtime data such as MXBean pool and collector
     * names, or the fixed strings heap and non-heap for MEMORY_TYPE.
     */
    static final class Dimensions {
        /**
         * Tags both memory pools and buffer pools, so a memory-pool series also carries
         * memory_type while a buffer-pool series carries pool alone.
         */
        static final String POOL = "pool";
        static final String MEMORY_TYPE = "memory_type";
        static final String GARBAGE_COLLECTOR = "garbage_collector";
        static final String THREAD_STATE = "thread_state";

        private Dimensions() {
            // prevent instantiation
        }
    }
}
