/*
 * Exercises DimensionalMetricMap, which stores values under an optional namespace, a metric name
 * and a dimension set, through put, get, putIfAbsent, computeIfAbsent, remove, forEach and clear.
 */
package com.belritia.collection.instr;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class DimensionalMetricMapTest {

    private static final Set<Dimension> A = Set.of(Dimension.of("k", "a"));
    private static final Set<Dimension> B = Set.of(Dimension.of("k", "b"), Dimension.of("bare", null));

    @Test
    void keysValuesByNamespaceMetricAndDimensions() {
        DimensionalMetricMap<String> map = new DimensionalMetricMap<>();
        assertNull(map.put("m", A, "1"));
        // A separately built but equal dimension set hits the same entry, and put returns the
        // previous value "1".
        assertEquals("1", map.put("m", Set.of(Dimension.of("k", "a")), "2"));
        map.put("ns", "m", A, "3");
        assertEquals("2", map.get("m", A));
        assertEquals("3", map.get("ns", "m", A));
        assertNull(map.get("m", B));

        assertEquals("2", map.putIfAbsent("m", A, "x"));
        assertNull(map.putIfAbsent("m", B, "4"));
        assertEquals("4", map.computeIfAbsent("m", B, d -> "y"));
        assertEquals("5", map.computeIfAbsent("ns", "m", B, d -> "5"));
        // A mapping function that returns null stores nothing, so the get that follows finds no
        // entry.
        assertNull(map.computeIfAbsent("other", A, d -> null));
        assertNull(map.get("other", A));

        assertEquals("3", map.remove("ns", "m", A));
        assertNull(map.remove("ns", "m", A));
        assertNull(map.remove("none", A));

        List<String> all = new ArrayList<>();
        map.forEach((ns, m, d, v) -> all.add(ns + "/" + m + "/" + v));
        // Entries put without a namespace are reported with a null namespace.
        assertEquals(Set.of("null/m/2", "null/m/4", "ns/m/5"), Set.copyOf(all));
        List<String> first = new ArrayList<>();
        // The visitor returns false after adding, and the test expects iteration to stop after the
        // first entry.
        map.forEach((m, d, v) -> first.add(v) && false);
        assertEquals(1, first.size());

        map.clear();
        // After clear, the visitor must never be called.
        map.forEach((m, d, v) -> {
            throw new AssertionError("empty map visited");
        });
    }
}
