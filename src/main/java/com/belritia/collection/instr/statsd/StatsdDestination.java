package com.belritia.collection.instr.statsd;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Represents the destination of a statsd message: either a fixed socket address,
 * or a host name and port where the host name is looked up on each resolve.
 */
final class StatsdDestination {

    /**
     * Applies to the name after any trailing dot is removed.
     */
    private static final int MAX_HOST_NAME_LENGTH = 253;

    /**
     * Each label has 1 to 63 characters of letters, digits, underscores or hyphens, and does not
     * start or end with a hyphen.
     */
    private static final Pattern HOST_NAME_LABEL_PATTERN = Pattern.compile(
            "[A-Za-z0-9_]([A-Za-z0-9_-]{0,61}[A-Za-z0-9_])?");

    /**
     * Hex labels count as numeric, so such names are never looked up as hosts. parseDecimal then
     * rejects them, making the whole value invalid.
     */
    private static final Pattern NUMERIC_LABEL_PATTERN = Pattern.compile("[0-9]+|0[xX][0-9A-Fa-f]*");

    private final InetSocketAddress fixedAddress;

    private final String hostName;

    private final int port;

    private final HostLookup lookup;

    /**
     * Updated on every successful lookup, and used only when a later lookup fails.
     */
    private InetAddress lastKnownAddress;

    private StatsdDestination(InetSocketAddress fixedAddress, String hostName, int port, HostLookup lookup) {
        this.fixedAddress = fixedAddress;
        this.hostName = hostName;
        this.port = port;
        this.lookup = lookup;
    }

    StatsdDestination(String hostName, int port, HostLookup lookup) {
        this(null, hostName, port, lookup);
    }

    static StatsdDestination of(InetAddress address, int port) {
        return new StatsdDestination(new InetSocketAddress(address, port), null, port, null);
    }

    static StatsdDestination parse(String value, int port) {
        try {
            InetAddress address = parseLiteralAddress(value);
            // A host name is kept unresolved and looked up again on each resolve.
            return (null == address) ? new StatsdDestination(null, value, port, InetAddress::getByName)
                    : StatsdDestination.of(address, port);
        } catch (UnknownHostException ex) {
            throw invalidValue(value);
        }
    }

    /**
     * Parses a literal address. Values containing a colon or starting with a bracket
     * are treated as IPv6 literals; all-numeric dotted values are parsed as IPv4.
     *
     * @param value the potential literal address
     * @return returns the literal address, or {@code null} if the value is
     *      actually a hostname
     */
    private static InetAddress parseLiteralAddress(String value) throws UnknownHostException {
        if (value.contains(":") || value.startsWith("[")) {
            // The brackets make getByName accept only an IPv6 literal. A bad value then throws
            // UnknownHostException instead of reaching DNS.
            return InetAddress.getByName(value.startsWith("[") && value.endsWith("]") ? value : "[" + value + "]");
        } else {
            // The trailing dot of a fully qualified name is dropped for checks only. The stored
            // host name keeps it.
            String name = value.endsWith(".") ? value.substring(0, value.length() - 1) : value;

            // Just the host name tests for labels separated by dots
            String[] labels = name.split("\\.", -1);
            boolean labelsValid = Arrays.stream(labels).allMatch(HOST_NAME_LABEL_PATTERN.asMatchPredicate());
            if (MAX_HOST_NAME_LENGTH < name.length() || false == labelsValid) {
                throw invalidValue(value);
            }

            // Check for IPv4 address
            if (false == Arrays.stream(labels).allMatch(NUMERIC_LABEL_PATTERN.asMatchPredicate())) {
                // A single non-numeric label is enough to treat the value as a host name.
                return null;
            }

            byte[] address = parseIpv4Address(labels);
            if (null == address) {
                throw invalidValue(value);
            } else {
                return InetAddress.getByAddress(address);
            }
        }
    }

    /**
     * Parses general IPv4 address notation: up to four decimal numbers separated by periods,
     * where the last number represents the remaining address bytes.
     *
     * @param parts the IPv4 parts
     * @return the address as a byte array, or {@code null} if the parts are not a valid address
     */
    private static byte[] parseIpv4Address(String[] parts) {
        if (4 < parts.length) {
            return null;
        }

        long address = 0;
        for (int i = 0; i < parts.length; i++) {
            // Every part except the last takes one byte, and the last part fills the remaining
            // bytes. E.g. "10.1" puts 10 in 8 bits and 1 in 24 bits, giving 10.0.0.1. The bits
            // always total 32.
            int bits = (i < parts.length - 1) ? 8 : 8 * (5 - parts.length);
            long part = parseDecimal(parts[i]);
            // -1 from parseDecimal (a hex or overlong part) fails here. So does a part too large
            // for its bits, such as 256 in a middle position.
            if (0 > part || (1L << bits) <= part) {
                return null;
            }
            address = (address << bits) | part;
        }

        // The cast keeps the low 32 bits, which hold the whole address.
        return ByteBuffer.allocate(4).putInt((int) address).array();
    }

    private static long parseDecimal(String part) {
        try {
            return Long.parseLong(part);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    private static IllegalArgumentException invalidValue(String value) {
        return new IllegalArgumentException("'%s' is not a valid address or hostname".formatted(value));
    }

    InetSocketAddress resolve() throws UnknownHostException {
        if (null == hostName) {
            return fixedAddress;
        }

        try {
            InetAddress address = lookup.lookup(hostName);
            lastKnownAddress = address;
            return new InetSocketAddress(address, this.port);
        } catch (UnknownHostException ex) {
            // A failed lookup reuses the last resolved address. The exception surfaces only if no
            // lookup has succeeded yet.
            if (null != lastKnownAddress) {
                return new InetSocketAddress(lastKnownAddress, this.port);
            } else {
                throw ex;
            }
        }
    }

    String getHostName() {
        return hostName;
    }

    int getPort() {
        return port;
    }

    /**
     * Lookup service for hosts, used in place of calling
     * {@link InetAddress#getByName(String)} directly.
     */
    @FunctionalInterface
    interface HostLookup {

        /**
         * Gets the {@link InetAddress} for a host name.
         * This functions as the {@link InetAddress#getByName(String)}
         * method, but supports customized/stubbed implementations.
         *
         * @param hostname the host name to lookup
         * @return the {@link InetAddress} of the name, if found
         * @throws UnknownHostException if the host cannot be found
         *      (as interpreted by the implementation)
         */
        InetAddress lookup(String hostname) throws UnknownHostException;
    }
}
