/*
 * Hands out the platform management beans by passing each getter straight to ManagementFactory.
 * The collectors receive an instance through their constructors and read their beans from it.
 * Because the class and its methods are not final, a subclass can supply other beans.
 */
package com.belritia.collection.instr.jvm;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.List;

public class MXBeanSupplier {
    public OperatingSystemMXBean getOperatingSystemMXBean() {
        return ManagementFactory.getOperatingSystemMXBean();
    }

    public RuntimeMXBean getRuntimeMXBean() {
        return ManagementFactory.getRuntimeMXBean();
    }

    public ThreadMXBean getThreadMXBean() {
        return ManagementFactory.getThreadMXBean();
    }

    public MemoryMXBean getMemoryMXBean() {
        return ManagementFactory.getMemoryMXBean();
    }

    public List<MemoryPoolMXBean> getMemoryPoolMXBeans() {
        return ManagementFactory.getMemoryPoolMXBeans();
    }

    public List<BufferPoolMXBean> getBufferPoolMXBeans() {
        // Buffer pools have no dedicated ManagementFactory getter, so they are looked up by
        // interface through getPlatformMXBeans.
        return ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
    }

    public List<GarbageCollectorMXBean> getGarbageCollectorMXBeans() {
        return ManagementFactory.getGarbageCollectorMXBeans();
    }
}
