/*
 * Single-method contract that yields the dimensions of the current environment.
 */
package com.belritia.collection.instr.statsd.env;

import com.belritia.collection.instr.Dimension;

import java.util.Set;

@FunctionalInterface
public interface DimensionResolver {
    Set<Dimension> resolve();
}
