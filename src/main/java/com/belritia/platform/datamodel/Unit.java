package com.belritia.platform.datamodel;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Units of measurement, each with an optional base unit and the factor that
 * scales it to that base.
 */
public enum Unit {

  /**
   * Used when the metric is a count of events, i.e. a raw count of something.
   */
  NONE(null, "none", null, 1d, (short)0),

  /**
   * A measurement of memory that can be used to store data, apps, or files,
   * measured in 8-bit increments, where 1 byte represents 8 bits.
   */
  BYTES(null, "bytes", "B", 1d, (short)1),

  /**
   * A unit of measurement for computer storage capacity that is equal to 1,000
   * bytes. A kilobyte is the same as one kB, which is also called an SI
   * kilobyte, but can also refer to a kibibyte.
   */
  KILOBYTES(Unit.BYTES, "kilobytes", "kB", 1000.0, (short)2),

  /**
   * A digital unit of measurement equal to 1,024 bytes, representing the 2^10
   * value in bytes.
   */
  KIBIBYTES(Unit.BYTES, "kibibytes", "KiB", 1024.0, (short)3),

  /**
   * A measurement used to represent data transmission rates over networks,
   * measured by megabits per second (Mbps).
   */
  MEGABITS(Unit.BYTES, "megabits", "Mbit", 125000.0, (short)4),

  /**
   * A digital unit of measurement equal to 10^6 bytes.
   */
  MEGABYTES(Unit.BYTES, "megabytes", "MB", 1E06, (short)5),

  /**
   * A digital unit of measurement equal to 2^20 bytes.
   */
  MEBIBYTES(Unit.BYTES, "mebibytes", "MiB", 1.048576E06, (short)6),

  /**
   * A digital unit of measurement equal to 10^9 bytes.
   */
  GIGABYTES(Unit.BYTES, "gigabytes", "GB", 1E09, (short)7),

  /**
   * A digital unit of information that represents 2^30 bytes.
   */
  GIBIBYTES(Unit.BYTES, "gibibytes", "GiB", 1.073741824E09, (short)8),

  /**
   * A digital unit of measurement equal to 10^12 bytes.
   */
  TERABYTES(Unit.BYTES, "terabytes", "TB", 1E12, (short)9),

  /**
   * A digital unit of information that represents 2^40 bytes.
   */
  TEBIBYTES(Unit.BYTES, "tebibytes", "TiB", 1.099511627776E12, (short)10),

  /**
   * An information unit that equals 10^15 bytes.
   */
  PETABYTES(Unit.BYTES, "petabytes", "PB", 1E15, (short)11),

  /**
   * An information unit that represents 2^50 bytes.
   */
  PEBIBYTES(Unit.BYTES, "pebibytes", "PiB", 1.125899906842624E15, (short)12),

  /**
   * An information unit that is equivalent to 10^18 bytes.
   */
  EXABYTES(Unit.BYTES, "exabytes", "EB", 1E18, (short)13),

  /**
   * An information unit that represents 2^60 bytes.
   */
  EXBIBYTES(Unit.BYTES, "exbibytes", "EiB", 1.152921504606847E18, (short)14),

  /**
   * A measurement of transmission bandwidth or digital bandwidth capacity.
   */
  BITS_PER_SECOND(null, "bits per second", "bit/s", 1d, (short)15),

  /**
   * A unit of data transfer rate equal to 8 bits per second.
   */
  BYTES_PER_SECOND(Unit.BITS_PER_SECOND, "bytes per second", "B/s", 8.0, (short)16),

  /**
   * A unit of data transfer rate equal to 2^13 bits per second.
   */
  KIBIBYTES_PER_SECOND(Unit.BITS_PER_SECOND, "kibibytes per second", "KiB/s", 8192.0, (short)17),

  /**
   * A unit of measurement for data transfer rates, where data is transferred
   * over a network in millions of bits.
   */
  MEGABITS_PER_SECOND(Unit.BITS_PER_SECOND, "megabits per second", "Mbit/s", 1E06, (short)18),

  /**
   * A unit of measurement representing a billion bits (1,000,000,000) or
   * 1,000 megabits of digital information.
   */
  GIGABITS_PER_SECOND(Unit.BITS_PER_SECOND, "gigabits per second", "Gbit/s", 1E09, (short)19),

  /**
   * Events per second.
   */
  PER_SECOND(null, "per second", "/s", 1d, (short)20),

  //----------

  /**
   * A recognized unit of time.
   */
  SECONDS(null, "seconds", "s", 1.0d, (short)24),

  /**
   * Representing one-billionth (10^–9) of a second.
   */
  NANOSECONDS(Unit.SECONDS, "nanoseconds", "ns", 1e-09, (short)21),

  /**
   * Equivalent to 10^–6 of a second, i.e. one-millionth of a second.
   */
  MICROSECONDS(Unit.SECONDS, "microseconds", "µs", 1e-06, (short)22),

  /**
   * A unit of time equal to one-thousandth of a second.
   */
  MILLISECONDS(Unit.SECONDS, "milliseconds", "ms", 0.001, (short)23),

  /**
   * A unit of time equivalent to 60 seconds.
   */
  MINUTES(Unit.SECONDS, "minutes", "min", 60.0d, (short)25),

  /**
   * A unit of time equivalent to 3,600 seconds.
   */
  HOURS(Unit.SECONDS, "hours", "h", 3600.0d, (short)26),

  /**
   * A unit of time equivalent to 86,400 seconds.
   */
  DAYS(Unit.SECONDS, "days", "d", 86400.0d, (short)27),

  /**
   * An SI derived unit.
   */
  DEGREES_CELSIUS(null, "degrees Celsius", "°C", 1d, (short)28),

  //----------

  HERTZ(null, "hertz", "Hz", 1d, (short)29),

  /**
   * 2.4 GIGAHERTZ scales to 2400 MEGAHERTZ through the HERTZ base.
   */
  MEGAHERTZ(Unit.HERTZ, "megahertz", "MHz", 1E06, (short)30),

  GIGAHERTZ(Unit.HERTZ, "gigahertz", "GHz", 1E09, (short)31),

  //----------

  FRACTION(null, "fraction", null, 1d, (short)33),

  /**
   * A fraction, expressed as a value between 0 and 100.
   */
  PERCENT(Unit.FRACTION, "percent", "%", 0.01d, (short)32),

  //----------

  CORES(null, "cores", null, 1d, (short)34),

  NANOCORES(Unit.CORES, "nanocores", null, 1e-09, (short)35),

  MICROCORES(Unit.CORES, "microcores", null, 1e-06, (short)36),

  /**
   * 250 MILLICORES scales to 0.25 CORES.
   */
  MILLICORES(Unit.CORES, "millicores", null, 0.001, (short)37),

  //----------

  EPOCH_NANOSECONDS(null, "epoch nanoseconds", "ns", 1d, (short)38),

  /**
   * One millisecond is 10^6 nanoseconds. Epoch units have their own base, so scaling them to
   * SECONDS throws.
   */
  EPOCH_MILLISECONDS(Unit.EPOCH_NANOSECONDS, "epoch milliseconds", "ms", 1E06, (short)39),

  //----------

  METRES(null, "metres", "m", 1d, (short)40),

  KILOMETRES(Unit.METRES, "kilometres", "km", 1000.0, (short)41),

  //----------

  VOLTS(null, "volts", "V", 1d, (short)42),

  KILOVOLTS(Unit.VOLTS, "kilovolts", "kV", 1000.0, (short)43),

  //----------

  AMPERES(null, "amperes", "A", 1d, (short)44),

  MILLIAMPERES(Unit.AMPERES, "milliamperes", "mA", 0.001, (short)45),

  //----------

  JOULES(null, "joules", "J", 1d, (short)46),

  KILOJOULES(Unit.JOULES, "kilojoules", "kJ", 1000.0, (short)47),

  //----------

  KILOGRAMS(null, "kilograms", "kg", 1d, (short)48),

  /**
   * The base here is kilograms, so 500 GRAMS scales to 0.5 KILOGRAMS.
   */
  GRAMS(Unit.KILOGRAMS, "grams", "g", 0.001, (short)49),

  //----------

  /**
   * A standard currency unit of Australia, subdivided into one hundred cents.
   */
  AUD(null, "AUD", "AUD", 1d, (short)50),

  /**
   * Each currency is its own base with factor 1, so scaling between two currencies always throws,
   * since no exchange rate is held.
   */
  CAD(null, "CAD", "CAD", 1d, (short)51),

  CHF(null, "CHF", "CHF", 1d, (short)52),

  CNY(null, "CNY", "CNY", 1d, (short)53),

  DKK(null, "DKK", "DKK", 1d, (short)54),

  EUR(null, "EUR", "EUR", 1d, (short)55),

  GBP(null, "GBP", "GBP", 1d, (short)56),

  HKD(null, "HKD", "HKD", 1d, (short)57),

  JPY(null, "JPY", "JPY", 1d, (short)58),

  NOK(null, "NOK", "NOK", 1d, (short)59),

  NZD(null, "NZD", "NZD", 1d, (short)60),

  SEK(null, "SEK", "SEK", 1d, (short)61),

  SGD(null, "SGD", "SGD", 1d, (short)62),

  /**
   * The official currency of the United States.
   */
  USD(null, "USD", "USD", 1d, (short)63),

  ZAR(null, "ZAR", "ZAR", 1d, (short)64),

  ;

  //----------

  private static final Map<String, Unit> unitByDescription = new HashMap<>();
  static {
    // This runs after every constant is constructed, so every description is already set.
    EnumSet.allOf(Unit.class).forEach(u -> unitByDescription.put(u.description(), u));
  }

  //----------

  private final Unit base;
  /**
   * Descriptions key the lookup map, so they must be unique; a duplicate would make
   * withDescription return only the later constant. Symbols may repeat, as "ns" does for
   * NANOSECONDS and EPOCH_NANOSECONDS.
   */
  private final String description;
  private final String symbol;
  private final double factor;
  /**
   * This must be unique and between 0 and values().length for serdeLookup to hold every constant.
   */
  private final short serdeNumber;

  Unit(Unit base, String description, String symbol, double factor, short serdeNumber) {
    this.base = base;
    this.description = description;
    this.symbol = symbol;
    this.factor = factor;
    this.serdeNumber = serdeNumber;
  }

  /**
   * @return whether this is the unit's base
   */
  public boolean isBase() {
    // A null base marks a base unit, and base() returns the unit itself in that case.
    return base == null;
  }

  /**
   * @return the unit's base or itself if this is the base
   */
  public Unit base() {
    return isBase() ? this : base;
  }

  /**
   * The standard text representation of this unit, e.g. 'bits per second'
   *
   * @return the unit's description
   */
  public String description() {
    return description;
  }

  /**
   * The symbol for this unit, e.g. 'bit/s'
   *
   * @return the unit's symbol
   */
  public String symbol() {
    return symbol;
  }

  /**
   * @return the factor to scale this unit to it's base
   */
  public double factor() {
    return factor;
  }

  /**
   * @return a unique, stable identifier
   */
  public short serdeNumber() {
    return serdeNumber;
  }

  /**
   * Converts the value in this unit to the target unit.
   * <p>
   * Example:
   * <pre><code>
   *   System.out.println(BITS_PER_SECOND.scale(96, BYTES_PER_SECOND)); // 12.0
   * </code></pre>
   *
   * @param target the target unit
   * @param value the value
   * @return the value in the target unit
   * @throws IllegalArgumentException if the scale's base does not match this base
   */
  public double scale(double value, Unit target) {
    Objects.requireNonNull(target, "target");
    // A base unit's base() is itself, so scaling KILOBYTES to BYTES passes. Different families,
    // such as BYTES to BITS_PER_SECOND, throw here. Enum constants are singletons, so identity
    // comparison is enough.
    if (base() != target.base()) {
      throw new IllegalArgumentException(String.format("target unit %s does not have base %s", target, base()));
    }
    // Multiply into the shared base, then divide out of the target. For example, 2 KIBIBYTES to
    // BYTES gives 2 * 1024 / 1 = 2048, and 96 BITS_PER_SECOND to BYTES_PER_SECOND gives 96 * 1 / 8
    // = 12.
    return value * factor() / target.factor();
  }

  /**
   * Lookup and return the unit by its description, see {@link #description()}.
   * Symbols are not supported.
   * <p>
   * Example:
   * <pre><code>
   *   System.out.println(Unit.withDescription("SEK")); // SEK
   *   System.out.println(Unit.withDescription("bytes")); // BYTES
   *   System.out.println(Unit.withDescription("B")); // failure
   * </code></pre>
   *
   * @param description the description
   * @return the unit
   * @throws IllegalArgumentException if the description is invalid
   */
  public static Unit withDescription(String description) {
    // Matching is exact and case-sensitive, and symbols are not keys. A null description finds
    // nothing and throws with 'null' in the message.
    Unit unit = unitByDescription.get(description);
    if (unit != null) {
      return unit;
    }
    throw new IllegalArgumentException(String.format("Invalid description '%s'", description));
  }

  /**
   * Map the {@link TimeUnit} to the corresponding {@link Unit}; i.e. one of
   * {DAYS, HOURS, MINUTES, SECONDS, MILLISECONDS, MICROSECONDS, NANOSECONDS} or
   * {@link #NONE}.
   *
   * @param timeUnit the time unit to map
   * @return the corresponding {@link Unit}
   * @throws NullPointerException if timeUnit is null
   */
  public static Unit valueOf(TimeUnit timeUnit) {
    switch (Objects.requireNonNull(timeUnit, "timeUnit")) {
    case DAYS:        return DAYS;
    case HOURS:       return HOURS;
    case MINUTES:     return MINUTES;
    case SECONDS:     return SECONDS;
    case MILLISECONDS:    return MILLISECONDS;
    case MICROSECONDS:    return MICROSECONDS;
    case NANOSECONDS:     return NANOSECONDS;
    // TimeUnit constants outside the seven listed map to NONE rather than throwing.
    default:        return NONE;
    }

  }

  /**
   * Utility method for creating SerDe lookup structures
   *
   * @return an array indexed by SerDe number where the index is the SerDe number
   */
  public static Unit[] serdeLookup() {
    Unit[] types = values();
    // Serde numbers, not ordinals, index the array because declaration order differs, for example
    // SECONDS 24 is declared before NANOSECONDS 21. The numbers 0 to 64 fill every slot but the
    // last, which stays null. A number above values().length would throw
    // ArrayIndexOutOfBoundsException.
    Unit[] lookup = new Unit[types.length + 1];
    for (Unit t : types) {
      lookup[t.serdeNumber()] = t;
    }
    return lookup;
  }

}
