package com.belritia.collection.instr;

import java.util.Objects;

/**
 * A key and an optional value attached to a metric. A dimension without a value is sent as its
 * bare key.
 */
public final class Dimension {

    private final String key;
    private final String value;

    private Dimension(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Creates a dimension.
     *
     * @param key the dimension key
     * @param value the dimension value, or {@code null} for a bare key
     * @return the dimension
     */
    public static Dimension of(String key, String value) {
        return new Dimension(key, value);
    }

    /**
     * @return the dimension key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the dimension value, or {@code null} if there is none
     */
    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Dimension)) {
            return false;
        }
        Dimension other = (Dimension) o;
        return Objects.equals(key, other.key) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    /**
     * @return {@code key:value}, or the bare key when the value is {@code null}
     */
    @Override
    public String toString() {
        return value == null ? key : key + ":" + value;
    }
}
