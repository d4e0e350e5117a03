/*
 * Defines measurement units as a set of conversion families: each derived unit names a base unit
 * and a factor, and scale converts a value between two units that share a base by going through
 * that base. Each unit also carries a description, an optional symbol and a short serde number.
 * Static lookups, built once after the constants exist, resolve a unit from its description, from
 * a TimeUnit, or from its serde number.
 */
package com.belritia.collection.datamodel;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public enum Unit {
    /**
     * Arguments are base, description, symbol, factor and serde number. A base must be declared
     * above every unit that refers to it, or the constant reference is an illegal forward
     * reference; for example, NANOCORES comes before CORES and MILLIAMPERES before AMPERES.
     */
    NONE                 (null,                "none",                     null,      1d, (short) 0),
    BITS                 (null,                "bits",                     "bit",     1d, (short) 68),
    KILOBITS             (BITS,                "kilobits",                 "kbit", 1_000d, (short) 69),
    MEGABITS             (BITS,                "megabits",                 "Mbit", 1e+6d, (short) 4),
    GIGABITS             (BITS,                "gigabits",                 "Gbit", 1e+9d, (short) 70),
    TERABITS             (BITS,                "terabits",                 "Tbit", 1e12d, (short) 71),
    BYTES                (null,                "bytes",                     "B",     1d, (short) 1),
    KILOBYTES            (BYTES,               "kilobytes",                "kB", 1_000d, (short) 2),
    KIBIBYTES            (BYTES,               "kibibytes",               "KiB", 1_024d, (short) 3),
    MEGABYTES            (BYTES,               "megabytes",                "MB", 1e+6d, (short) 5),
    MEBIBYTES            (BYTES,               "mebibytes",               "MiB", 1048576d, (short) 6),
    GIGABYTES            (BYTES,               "gigabytes",                "GB", 1e+9d, (short) 7),
    GIBIBYTES            (BYTES,               "gibibytes",               "GiB", 1073741824d, (short) 8),
    TERABYTES            (BYTES,               "terabytes",                "TB", 1e12d, (short) 9),
    TEBIBYTES            (BYTES,               "tebibytes",               "TiB", 1099511627776d, (short) 10),
    PETABYTES            (BYTES,               "petabytes",                "PB", 1e15d, (short) 11),
    PEBIBYTES            (BYTES,               "pebibytes",               "PiB", 1125899906842624d, (short) 12),
    EXABYTES             (BYTES,               "exabytes",                 "EB", 1e18d, (short) 13),
    EXBIBYTES            (BYTES,               "exbibytes",               "EiB", 1152921504606846976d, (short) 14),
    BITS_PER_SECOND      (null,                "bits per second",          "bit/s", 1d, (short) 15),
    KILOBITS_PER_SECOND  (BITS_PER_SECOND,     "kilobits per second",      "kbit/s", 1_000d, (short) 76),
    MEGABITS_PER_SECOND  (BITS_PER_SECOND,     "megabits per second",      "Mbit/s", 1e+6d, (short) 18),
    GIGABITS_PER_SECOND  (BITS_PER_SECOND,     "gigabits per second",      "Gbit/s", 1e+9d, (short) 19),
    TERABITS_PER_SECOND  (BITS_PER_SECOND,     "terabits per second",      "Tbit/s", 1e12d, (short) 77),
    BYTES_PER_SECOND     (null,                "bytes per second",         "B/s",1d, (short) 16),
    KILOBYTES_PER_SECOND (BYTES_PER_SECOND,    "kilobytes per second",     "kB/s", 1_000d, (short) 72),
    KIBIBYTES_PER_SECOND (BYTES_PER_SECOND,    "kibibytes per second",    "KiB/s", 1_024d, (short) 17),
    MEGABYTES_PER_SECOND (BYTES_PER_SECOND,    "megabytes per second",     "MB/s", 1e+6d, (short) 73),
    GIGABYTES_PER_SECOND (BYTES_PER_SECOND,    "gigabytes per second",     "GB/s", 1e+9d, (short) 74),
    TERABYTES_PER_SECOND (BYTES_PER_SECOND,    "terabytes per second",     "TB/s", 1e12d, (short) 75),
    PER_SECOND           (null,                "per second",               "/s", 1d, (short) 20),
    PER_MINUTE           (null,                "per minute",               "/min", 1d, (short) 66),
    NANOSECONDS          (null,                "nanoseconds",              "ns", 1d, (short) 21),
    MICROSECONDS         (NANOSECONDS,         "microseconds",             "µs", 1_000d, (short) 22),
    MILLISECONDS         (NANOSECONDS,         "milliseconds",             "ms", 1e+6d, (short) 23),
    SECONDS              (NANOSECONDS,         "seconds",                   "s", 1e+9d, (short) 24),
    MINUTES              (NANOSECONDS,         "minutes",                 "min", 6e+10d, (short) 25),
    HOURS                (NANOSECONDS,         "hours",                     "h", 3.6e+12d, (short) 26),
    DAYS                 (NANOSECONDS,         "days",                      "d", 8.64e+13d, (short) 27),
    DEGREES_CELSIUS      (null,                "degrees Celsius",           "°C", 1d, (short) 28),
    HERTZ                (null,                "hertz",                     "Hz", 1d, (short) 29),
    MEGAHERTZ            (HERTZ,               "megahertz",                "MHz", 1e+6d, (short) 30),
    GIGAHERTZ            (HERTZ,               "gigahertz",                "GHz", 1e+9d, (short) 31),
    PERCENT              (null,                "percent",                    "%", 1d, (short) 32),
    FRACTION             (PERCENT,             "fraction",                 null, 1e+2d, (short) 33),
    NANOCORES            (null,                "nanocores",                null, 1d, (short) 35),
    CORES                (NANOCORES,           "cores",                    null, 1e+9d, (short) 34),
    MICROCORES           (NANOCORES,           "microcores",               null, 1_000d, (short) 36),
    MILLICORES           (NANOCORES,           "millicores",               null, 1e+6d, (short) 37),
    EPOCH_NANOSECONDS    (null,                "epoch nanoseconds",        "ns", 1d, (short) 38),
    EPOCH_MILLISECONDS   (EPOCH_NANOSECONDS,   "epoch milliseconds",       "ms", 1e+6d, (short) 39),
    METRES               (null,                "metres",                    "m", 1d, (short) 40),
    KILOMETRES           (METRES,              "kilometres",               "km", 1_000d, (short) 41),
    VOLTS                (null,                "volts",                     "V", 1d, (short) 42),
    KILOVOLTS            (VOLTS,               "kilovolts",                "kV", 1_000d, (short) 43),
    MILLIAMPERES         (null,                "milliamperes",             "mA", 1d, (short) 45),
    AMPERES              (MILLIAMPERES,        "amperes",                   "A", 1_000d, (short) 44),
    JOULES               (null,                "joules",                    "J", 1d, (short) 46),
    KILOJOULES           (JOULES,              "kilojoules",               "kJ", 1_000d, (short) 47),
    WATTS                (null,                "watts",                     "W", 1d, (short) 67),
    GRAMS                (null,                "grams",                     "g", 1d, (short) 49),
    KILOGRAMS            (GRAMS,               "kilograms",                "kg", 1_000d, (short) 48),
    AUD                  (null,                "AUD",                     "AUD", 1d, (short) 50),
    CAD                  (null,                "CAD",                     "CAD", 1d, (short) 51),
    CHF                  (null,                "CHF",                     "CHF", 1d, (short) 52),
    CNY                  (null,                "CNY",                     "CNY", 1d, (short) 53),
    DKK                  (null,                "DKK",                     "DKK", 1d, (short) 54),
    EUR                  (null,                "EUR",                     "EUR", 1d, (short) 55),
    GBP                  (null,                "GBP",                     "GBP", 1d, (short) 56),
    HKD                  (null,                "HKD",                     "HKD", 1d, (short) 57),
    JPY                  (null,                "JPY",                     "JPY", 1d, (short) 58),
    NOK                  (null,                "NOK",                     "NOK", 1d, (short) 59),
    NZD                  (null,                "NZD",                     "NZD", 1d, (short) 60),
    SEK                  (null,                "SEK",                     "SEK", 1d, (short) 61),
    SGD                  (null,                "SGD",                     "SGD", 1d, (short) 62),
    USD                  (null,                "USD",                     "USD", 1d, (short) 63),
    ZAR                  (null,                "ZAR",                     "ZAR", 1d, (short) 64),
    BYTE_SECONDS         (null,                "byte-seconds",              null, 1d, (short) 65),
    ;

    /**
     * A null base marks this unit as the base of its family; base() hides the null by returning
     * the unit itself.
     */
    private final Unit base;
    private final String description;
    private final String symbol;
    /**
     * The number of base units in one of this unit, so a base unit has 1. For example, HOURS is
     * 3.6e12 nanoseconds and FRACTION is 100 percent.
     */
    private final double factor;

    /**
     * A wire code that is independent of declaration order, so decoding goes through the
     * serdeNumbers array rather than the ordinal.
     */
    private final short serdeNumber;

    Unit(final Unit base, final String description, final String symbol, final double factor, final short serdeNumber) {
        this.base = base;
        this.description = description;
        this.symbol = symbol;
        this.factor = factor;
        this.serdeNumber = serdeNumber;
    }

    public boolean isBase() {
        // Base unit have base = null
        return base == null;
    }

    /**
     * @return the base unit of this unit, or this unit if it is itself a base unit
     */
    public Unit base() {
        return isBase() ? this : base;
    }

    public String description() {
        return description;
    }

    /**
     * Null for several units, including NONE, FRACTION, the core units and BYTE_SECONDS, and not
     * unique: NANOSECONDS and EPOCH_NANOSECONDS both use "ns".
     */
    public String symbol() {
        return symbol;
    }

    public double factor() {
        return factor;
    }

    public short serdeNumber() {
        return serdeNumber;
    }

    /**
     * Converts a value from this unit to another target unit of the same base
     */
    public double scale(double value, Unit target) {
        Objects.requireNonNull(target, "target");
        // Compares through base() on both sides so a base unit matches its own derived units. For
        // example, BYTES and GIBIBYTES both resolve to BYTES, while KILOBITS (base BITS) against
        // BYTES throws.
        if (base() != target.base()) {
            throw new IllegalArgumentException(
                String.format("target unit %s does not have base %s", target, base()));
        }
        // Converts to the base by multiplying by this factor, then divides by the target factor.
        // For example, 2 GIBIBYTES to MEGABYTES is 2 * 1073741824 / 1e6 = 2147.483648, and 0.5
        // FRACTION to PERCENT is 0.5 * 100 / 1 = 50.
        return value * factor() / target.factor();
    }

    private static final Map<String, Unit> unitByDescription;
    static {
        // Keyed by description; if two units shared a description, the one declared later would
        // overwrite the earlier one in the map.
        unitByDescription = new HashMap<>();
        EnumSet.allOf(Unit.class).forEach(u -> unitByDescription.put(u.description(), u));
    }

    public static Unit withDescription(String description) {
        // A null or unknown description makes HashMap.get return null, which ends in the
        // IllegalArgumentException below rather than a null result.
        final Unit unit = unitByDescription.get(description);
        if (unit != null) return unit;
        else throw new IllegalArgumentException(String.format("Invalid description '%s'", description));
    }

    public static Unit valueOf(TimeUnit timeUnit) {
        // A null timeUnit throws NullPointerException with the message "timeUnit". Each listed
        // TimeUnit maps to the same-named unit in the NANOSECONDS family, so the results can be
        // passed to scale together.
        return switch(Objects.requireNonNull(timeUnit, "timeUnit")) {
            case NANOSECONDS  -> NANOSECONDS;
            case MICROSECONDS -> MICROSECONDS;
            case MILLISECONDS -> MILLISECONDS;
            case SECONDS      -> SECONDS;
            case MINUTES      -> MINUTES;
            case HOURS        -> HOURS;
            case DAYS         -> DAYS;
            // Any TimeUnit constant not listed above maps to NONE instead of throwing.
            default           -> NONE;
        };
    }

    private static final Unit[] serdeNumbers;
    static {
        Unit[] types = values();
        // Sized values().length + 1, here 79, so every serde number must stay below that bound, or
        // class initialisation fails with an index error. The largest number now in use is 77.
        Unit[] lookup = new Unit[types.length + 1];
        // Each constant is stored at its serde number; if two constants shared a number, the one
        // declared later would replace the earlier one.
        for (Unit t : types) lookup[t.serdeNumber()] = t;
        serdeNumbers = lookup;
    }

    public static Unit ofSerdeNumber(short n) {
        // Negative numbers and numbers past the array end are rejected before indexing, and an
        // unused slot holds null, so every unknown number reaches the same
        // IllegalArgumentException.
        if (0 <= n && n < serdeNumbers.length) {
            Unit t = serdeNumbers[n];
            if (t != null) return t;
        }
        throw new IllegalArgumentException("No Unit for serde number %d".formatted(n));
    }
}
