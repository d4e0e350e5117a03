/*
 * Checks that Unit converts only between units of one base, and that Unit and Severity constants
 * resolve by description, TimeUnit and serde number.
 */
package com.belritia.platform.datamodel;

import org.junit.jupiter.api.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UnitTest {

    @Test
    void scalesWithinOneBaseOnly() {
        // The receiver is the source unit: 96 bits per second is 96 / 8 = 12 bytes per second.
        assertEquals(12, Unit.BITS_PER_SECOND.scale(96, Unit.BYTES_PER_SECOND));
        assertEquals(2400, Unit.GIGAHERTZ.scale(2.4, Unit.MEGAHERTZ), 1e-9);
        assertEquals(0.5, Unit.GRAMS.scale(500, Unit.KILOGRAMS));
        // Prefixes are decimal: 1 megabit is 1,000,000 bits, and dividing by 8 gives 125000 bytes.
        assertEquals(125000, Unit.MEGABITS.scale(1, Unit.BYTES));
        // Epoch milliseconds and seconds have different bases, as do two currencies, so both
        // conversions throw.
        assertThrows(IllegalArgumentException.class, () -> Unit.EPOCH_MILLISECONDS.scale(1, Unit.SECONDS));
        assertThrows(IllegalArgumentException.class, () -> Unit.USD.scale(1, Unit.EUR));
    }

    @Test
    void looksUpByDescriptionTimeUnitAndSerdeNumber() {
        assertSame(Unit.BYTES, Unit.withDescription("bytes"));
        assertThrows(IllegalArgumentException.class, () -> Unit.withDescription("B"));
        for (TimeUnit t : TimeUnit.values()) {
            assertSame(Unit.valueOf(t.name()), Unit.valueOf(t));
        }
        // Each lookup array is indexed by serdeNumber, and Severity leaves slot 0 empty.
        Unit[] units = Unit.serdeLookup();
        for (Unit u : Unit.values()) {
            assertSame(u, units[u.serdeNumber()]);
        }
        Severity[] severities = Severity.serdeLookup();
        assertNull(severities[0]);
        for (Severity s : Severity.values()) {
            assertSame(s, severities[s.serdeNumber()]);
        }
    }
}
