/*
 * Maps each severity level to a one-byte serde number (1 to 7) and back, using a lookup array
 * built once when the enum is initialised.
 */
package com.belritia.collection.datamodel;

public enum Severity {
    NONE(1),
    TRACE(2),
    DEBUG(3),
    INFO(4),
    WARN(5),
    ERROR(6),
    CRITICAL(7);

    private final byte serdeNumber;
    private static final Severity[] serdeNumbers;
    static {
        Severity[] types = values();
        // Each serde number must be below values().length + 1, here 8, or class initialisation
        // fails; slot 0 stays null, so ofSerdeNumber rejects 0.
        Severity[] lookup = new Severity[types.length + 1];
        for (Severity t : types) {
            lookup[t.serdeNumber()] = t;
        }
        serdeNumbers = lookup;
    }

    Severity(final int serdeNumber) {
        this.serdeNumber = (byte) serdeNumber;
    }

    public byte serdeNumber() {
        return serdeNumber;
    }

    public static Severity ofSerdeNumber(byte n) {
        if (0 <= n && n < serdeNumbers.length) {
            Severity t = serdeNumbers[n];
            if (t != null) return t;
        }
        throw new IllegalArgumentException("No Severity for serde number %d".formatted(n));
    }
}
