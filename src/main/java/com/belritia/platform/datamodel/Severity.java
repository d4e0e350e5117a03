package com.belritia.platform.datamodel;

/**
 * Perceived severity of an event.
 */
public enum Severity {

  /**
   * No Severity
   */
  NONE(1),
  /**
   * Trace
   */
  TRACE(2),
  /**
   * Debug
   */
  DEBUG(3),
  /**
   * Info
   */
  INFO(4),
  /**
   * Warning
   */
  WARN(5),
  /**
   * Error
   */
  ERROR(6),
  /**
   * Critical
   */
  CRITICAL(7);

  /**
   * Keep each number unique and between 1 and values().length, or serdeLookup overwrites or
   * overruns.
   */
  private final short serdeNumber;

  Severity(int serdeNumber) {
    this.serdeNumber = (short)serdeNumber;
  }

  /**
   * @return a unique, stable identifier
   */
  public short serdeNumber() {
    return serdeNumber;
  }

  /**
   * Utility method for creating SerDe lookup structures
   *
   * @return an array indexed SerDe numbers where the index is the SerDe number
   */
  public static Severity[] serdeLookup() {
    Severity[] types = values();
    // Serde numbers run from 1 to 7, so the array needs length + 1 slots, and index 0 stays null.
    Severity[] lookup = new Severity[types.length + 1];
    for (Severity t : types) {
      lookup[t.serdeNumber()] = t;
    }
    return lookup;
  }

}
