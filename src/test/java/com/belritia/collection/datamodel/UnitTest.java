/*
 * Checks Unit conversions, and the lookups that map units and severities to and from descriptions,
 * TimeUnit constants and serde numbers.
 */
package com.belritia.collection.datamodel;

import org.junit.jupiter.api.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UnitTest {

    @Test
    void scalesWithinOneBaseOnly() {
        // The value is converted from the receiving unit into the argument unit: 2 GiB gives 2 ×
        // 1024 = 2048 MiB, and 1500 millicores gives 1.5 cores.
        assertEquals(2048, Unit.GIBIBYTES.scale(2, Unit.MEBIBYTES));
        assertEquals(1.5, Unit.MILLICORES.scale(1500, Unit.CORES));
        assertEquals(50, Unit.FRACTION.scale(0.5, Unit.PERCENT));
        assertEquals(1000, Unit.AMPERES.scale(1, Unit.MILLIAMPERES));
        assertEquals(8, Unit.BYTES.scale(8, Unit.BYTES));
        // Units with different bases, such as bytes and bits or durations and epoch timestamps,
        // throw; per-minute and per-second rates are rejected as well.
        assertThrows(IllegalArgumentException.class, () -> Unit.BYTES.scale(1, Unit.BITS));
        assertThrows(IllegalArgumentException.class, () -> Unit.NANOSECONDS.scale(1, Unit.EPOCH_NANOSECONDS));
        assertThrows(IllegalArgumentException.class, () -> Unit.PER_MINUTE.scale(1, Unit.PER_SECOND));
    }

    @Test
    void looksUpByDescriptionTimeUnitAndSerdeNumber() {
        assertSame(Unit.DEGREES_CELSIUS, Unit.withDescription("degrees Celsius"));
        // The description must match exactly: the spelled-out text finds DEGREES_CELSIUS, while
        // "ms" is rejected.
        assertThrows(IllegalArgumentException.class, () -> Unit.withDescription("ms"));
        // Each TimeUnit maps to the Unit constant of the same name.
        for (TimeUnit t : TimeUnit.values()) {
            assertSame(Unit.valueOf(t.name()), Unit.valueOf(t));
        }
        for (Unit u : Unit.values()) {
            assertSame(u, Unit.ofSerdeNumber(u.serdeNumber()));
        }
        // Serde numbers round-trip for each constant; the constant count and -1 are both rejected.
        assertThrows(IllegalArgumentException.class, () -> Unit.ofSerdeNumber((short) Unit.values().length));
        assertThrows(IllegalArgumentException.class, () -> Unit.ofSerdeNumber((short) -1));
        for (Severity s : Severity.values()) {
            assertSame(s, Severity.ofSerdeNumber(s.serdeNumber()));
        }
        // For Severity, both 0 and 8 are rejected.
        assertThrows(IllegalArgumentException.class, () -> Severity.ofSerdeNumber((byte) 0));
        assertThrows(IllegalArgumentException.class, () -> Severity.ofSerdeNumber((byte) 8));
    }
}
