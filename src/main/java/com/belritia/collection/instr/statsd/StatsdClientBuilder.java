package com.belritia.collection.instr.statsd;

import com.belritia.collection.instr.Dimension;
import com.belritia.collection.instr.MetricsClient;
import com.belritia.collection.instr.NoOpMetricsClient;
import com.belritia.collection.instr.statsd.env.DimensionResolverFactory;
import com.belritia.collection.instr.statsd.env.EnvironmentVariableResolver;
import com.belritia.collection.instr.statsd.env.SystemEnvironmentVariableResolver;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Fluent builder for creating {@link MetricsClient} instances.
 * Environment variables can be used to set each option, overriding values set on the builder directly.
 * <ul>
 * <li>to globally disable the client and use a no-op implementation,
 * set the environment variable {@code STATSD_DISABLE} to {@code true}</li>
 * <li>set an environment variable beginning with {@code STATSD_DIMENSION_} to add a dimension
 * to the client, where the dimension name is the remainder of the environment variable name
 * (e.g. {@code STATSD_DIMENSION_foo => foo}), and the value is the contents of the variable.</li>
 * <li>to change the type of channel used, set {@code STATSD_PROTOCOL} to either {@code UDP}, {@code TCP},
 * or {@code STDOUT}.</li>
 * <li>to change the destination, set {@code STATSD_SERVER} to an IP address or
 * a hostname with the server to send data to. {@link #server(InetAddress)} can
 * be used instead to specify an IP address directly in code.</li>
 * <li>to change the destination port, set {@code STATSD_PORT} to an integer with
 * the port to send data to. {@link #port(int)} can be used instead to do the same
 * thing in code.</li>
 * <li>to change the maximum message size allowed, set {@code STATSD_MAX_MESSAGE_SIZE} to
 * a positive number. {@link #maxMessageSize(int)} can be used
 * instead to do the same thing in code.</li>
 * <li>to change the sampling interval, set {@code STATSD_INTERVAL} to a positive
 * number of milliseconds between data updates. {@link #samplingInterval(long)} can be
 * used instead to set this in code.</li>
 * <li>to change the data sending queue size, set {@code STATSD_QUEUE_SIZE} to a
 * positive number. {@link #queueSize(int)} can be used instead to set this
 * in code.</li>
 * <li>to disable automatic platform dimensions, set
 * {@code STATSD_DISABLE_PLATFORM_DIMENSIONS} to {@code true}. {@link #disablePlatformDimensions()}
 * can be used instead to set this in code.</li>
 * <li>to specify how long to wait before sending to StatsD after the client is created, set
 * {@code STATSD_QUIET_STARTUP} to a positive number of seconds. {@link #quietStartup(Duration)} can
 * be used instead to set this in code.</li>
 * </ul>
 */
public class StatsdClientBuilder {

    /**
     * The channel type chosen here also sets the default maximum message size in build.
     */
    public enum ChannelType {UDP, TCP, STDOUT }

    /**
     * Maximum message size to use if the channel is using UDP.
     */
    private static final int DEFAULT_MAX_MESSAGE_SIZE_UDP = 1432;

    /**
     * Maximum message size to use if the channel is using TCP or stdout.
     */
    private static final int DEFAULT_MAX_MESSAGE_SIZE_TCP = 4096;

    /**
     * Default client queue size.
     */
    private static final int DEFAULT_QUEUE_SIZE = 8192;

    /**
     * Default client port.
     */
    private static final int DEFAULT_PORT = 8125;

    /**
     * Default sampling interval (10 seconds).
     */
    private static final long DEFAULT_SAMPLING_INTERVAL = 10000;

    static final String DISABLE_ENV = "STATSD_DISABLE";

    static final String INTERVAL_ENV = "STATSD_INTERVAL";

    static final String SERVER_ENV = "STATSD_SERVER";

    static final String PORT_ENV = "STATSD_PORT";

    static final String PROTOCOL_ENV = "STATSD_PROTOCOL";

    static final String QUEUE_SIZE_ENV = "STATSD_QUEUE_SIZE";

    static final String MAX_MESSAGE_SIZE_ENV = "STATSD_MAX_MESSAGE_SIZE";

    static final String DISABLE_PLATFORM_DIMENSIONS_ENV = "STATSD_DISABLE_PLATFORM_DIMENSIONS";

    static final String DIMENSION_ENV_PREFIX = "STATSD_DIMENSION_";

    static final String QUIET_STARTUP_ENV = "STATSD_QUIET_STARTUP";

    private final EnvironmentVariableResolver variableResolver;

    private final Set<Dimension> defaultDimensions;

    private ChannelType channelType;

    private int queueSize;

    /**
     * Boxed so that null means the size was never set. Build then uses a default that depends on
     * the resolved channel type.
     */
    private Integer maxMessageSize;

    private long samplingInterval;

    private Consumer<Throwable> errorCallback;

    private InetAddress server;

    private int port;

    private boolean disablePlatformDimensions;

    private Duration quietStartup = Duration.ZERO;

    /**
     * Constructs a new statsd client builder.
     */
    public StatsdClientBuilder() {
        // Reads the process environment. The package-private constructor accepts another resolver,
        // so environment lookups can be replaced.
        this(new SystemEnvironmentVariableResolver());
    }

    StatsdClientBuilder(EnvironmentVariableResolver variableResolver) {
        this.variableResolver = variableResolver;

        // Common defaults
        this.channelType = ChannelType.UDP;
        this.queueSize = DEFAULT_QUEUE_SIZE;
        this.samplingInterval = DEFAULT_SAMPLING_INTERVAL;
        this.port = DEFAULT_PORT;
        // Errors are discarded unless a callback is set.
        this.errorCallback = e -> {};
        // Keeps insertion order, so builder dimensions come first, then environment ones, then
        // platform ones.
        this.defaultDimensions = new LinkedHashSet<>();
    }

    /**
     * Sets the type of channel to use.
     *
     * @param type the channel type to use
     * @return this builder
     */
    public StatsdClientBuilder channelType(ChannelType type) {
        this.channelType = type;
        return this;
    }

    /**
     * Sets the maximum size of a statsd message.
     *
     * @param size the maximum size of a message, in bytes
     * @return this builder
     */
    public StatsdClientBuilder maxMessageSize(int size) {
        // Builder sizes below 128 bytes are rejected.
        if (size < 128) {
            throw new IllegalArgumentException("size must be 128 or greater");
        }
        this.maxMessageSize = size;
        return this;
    }

    /**
     * Sets the sampling interval for the statsd client.
     *
     * @param samplingInterval an interval, in milliseconds
     * @return this builder
     */
    public StatsdClientBuilder samplingInterval(long samplingInterval) {
        if (samplingInterval < 1) {
            throw new IllegalArgumentException("samplingInterval must be greater than zero");
        }
        this.samplingInterval = samplingInterval;
        return this;
    }

    /**
     * Sets the size of the queue used by the statsd client to send data.
     *
     * @param size the size of the queue to use.
     * @return this builder
     */
    public StatsdClientBuilder queueSize(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("size must be greater than zero");
        }
        this.queueSize = size;
        return this;
    }

    /**
     * Sets the error callback.
     *
     * @param callback the general error callback.
     *
     * @return this builder
     */
    public StatsdClientBuilder errorCallback(Consumer<Throwable> callback) {
        this.errorCallback = Objects.requireNonNull(callback, "callback must not be null");
        return this;
    }

    /**
     * Sets the address of the server to send data to. Note that this address
     * will ultimately be resolved into a {@link java.net.InetSocketAddress} that combines
     * the address with the {@link #port(int) port}.
     *
     * @param server an address of a host running a statsd server
     * @return this builder
     * @see #port(int)
     */
    public StatsdClientBuilder server(InetAddress server) {
        this.server = Objects.requireNonNull(server, "server must not be null");
        return this;
    }

    /**
     * Sets the port of the server to send data to. Note that this port
     * will ultimately be combined with the {@link #server(InetAddress) server address}
     * or {@link StatsdDestination} value to create a {@link java.net.InetSocketAddress}
     *
     * @param port a port on which a statsd server is listening
     * @return this builder
     * @see #server(InetAddress)
     * @see StatsdDestination
     */
    public StatsdClientBuilder port(int port) {
        validatePort(port);
        this.port = port;
        return this;
    }

    private static void validatePort(int port) {
        // Accepts ports 1 to 65535.
        if (port < 1 || port >= 65536) {
            throw new IllegalArgumentException("port must be greater than zero and less than 65536");
        }
    }

    /**
     * Sets this client to exclude automatic platform dimensions.
     *
     * @return this builder
     */
    public StatsdClientBuilder disablePlatformDimensions() {
        this.disablePlatformDimensions = true;
        return this;
    }

    /**
     * Sets the default dimensions for the client. Any previously added default dimensions
     * are discarded.
     *
     * @param dimensions a list of default dimensions
     * @return this builder
     */
    public StatsdClientBuilder defaultDimensions(Dimension... dimensions) {
        Objects.requireNonNull(dimensions, "dimensions must not be null");

        // The set is cleared first, so this call replaces the dimensions rather than adding to
        // them. Equal dimensions collapse into one entry.
        this.defaultDimensions.clear();
        Collections.addAll(this.defaultDimensions, dimensions);
        return this;
    }

    /**
     * Adds a dimension to the list of default dimensions for this client. Additional
     * dimensions can be set later using subsequent calls to this method.
     *
     * @param key the name of the default dimension
     * @param value the value of the default dimension
     * @return this builder
     */
    public StatsdClientBuilder defaultDimension(String key, String value) {
        this.defaultDimensions.add(Dimension.of(key, value));
        return this;
    }

    /**
     * Adds a dimension to the list of default dimensions for this client. Additional
     * dimensions can be set later using subsequent calls to this method.
     *
     * @param dimension the default dimension
     * @return this builder
     */
    public StatsdClientBuilder defaultDimension(Dimension dimension) {
        Objects.requireNonNull(dimension, "dimension must not be null");

        this.defaultDimensions.add(dimension);
        return this;
    }

    /**
     * Sets the amount of time to wait before actually sending messages to StatsD.
     *
     * @param quietStartup the amount of time to wait before messages are sent (default: {@link Duration#ZERO})
     * @return this builder
     */
    public StatsdClientBuilder quietStartup(Duration quietStartup) {
        this.quietStartup = Objects.requireNonNull(quietStartup, "quietStartup must not be null");
        return this;
    }

    /**
     * Builds a new statsd client based on the configuration of this builder.
     *
     * @return a statsd client instance
     */
    public MetricsClient build() {
        // Check if disabled first
        if (Boolean.valueOf(variableResolver.getenv(DISABLE_ENV))) {
            // This check runs before anything else is resolved. When STATSD_DISABLE is "true" in
            // any case, no other variable is parsed or validated. Any other value, or none, keeps
            // the client enabled.
            return new NoOpMetricsClient();
        }

        // Resolve everything else
        port = resolvePort();
        // The port must be resolved first, because the destination captures it. It is also written
        // back into the field, so a later build keeps the environment port.
        StatsdDestination destination = createDestination();

        StatsdChannel channel;
        int maxSize;

        // The default size follows the resolved type: 1432 bytes for UDP, and 4096 for TCP and
        // stdout. An explicit size from the environment or the builder applies to every type.
        switch (resolveChannelType()) {
            case UDP:
                maxSize = resolveMaxMessageSize(DEFAULT_MAX_MESSAGE_SIZE_UDP);
                channel = new UdpStatsdChannel(destination);
                break;
            case TCP:
                maxSize = resolveMaxMessageSize(DEFAULT_MAX_MESSAGE_SIZE_TCP);
                channel = new TcpStatsdChannel(destination);
                break;
            case STDOUT:
                maxSize = resolveMaxMessageSize(DEFAULT_MAX_MESSAGE_SIZE_TCP);
                channel = new StdoutStatsdChannel();
                break;
            default:
                throw new UnsupportedOperationException();
        }

        // Add dimensions from the environment variables
        defaultDimensions.addAll(resolveEnvVariableDimensions());

        // Add automatic platform dimensions
        if (!resolveDisablePlatformDimensions()) {
            // Environment and platform dimensions are both added to the builder's own set, so they
            // remain in it after build.
            defaultDimensions.addAll(DimensionResolverFactory.create(variableResolver).resolve());
        }

        StatsdSender sender = new QueuingStatsdSender(channel, maxSize, resolveQueueSize(),
                resolveQuietStartup(), errorCallback);
        // The same maxSize goes to both the sender and the client, so they share one limit.
        return new StatsdClientImpl(sender, defaultDimensions, resolveSamplingInterval(), maxSize, errorCallback);
    }

    private StatsdDestination createDestination() {
        String env = variableResolver.getenv(SERVER_ENV);
        // An absent or blank value falls back to the builder address, then to loopback.
        if (null == env || env.trim().isEmpty()) {
            return StatsdDestination.of(server != null ? server : InetAddress.getLoopbackAddress(), port);
        }

        try {
            // The trimmed value is parsed, but the error message quotes the raw value.
            return StatsdDestination.parse(env.trim(), port);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(String.format("Environment variable %s value '%s' is not "
                    + "a valid address or hostname", SERVER_ENV, env), ex);
        }
    }

    private int resolvePort() {
        String env = variableResolver.getenv(PORT_ENV);
        if (env != null && !env.trim().isEmpty()) {
            // Zero and negative values are rejected here, and validatePort then rejects values
            // above 65535.
            int p = parsePositiveInt(PORT_ENV, env);
            validatePort(p);
            return p;
        } else {
            return port;
        }
    }

    private ChannelType resolveChannelType() {
        String env = variableResolver.getenv(PROTOCOL_ENV);
        // Values match case-insensitively. An unrecognised or absent value falls back to the
        // builder's type without error.
        if ("TCP".equalsIgnoreCase(env)) {
            return ChannelType.TCP;
        } else if ("UDP".equalsIgnoreCase(env)) {
            return ChannelType.UDP;
        } else if ("STDOUT".equalsIgnoreCase(env)) {
            return ChannelType.STDOUT;
        } else {
            return channelType;
        }
    }

    private int resolveMaxMessageSize(int defaultValue) {
        String env = variableResolver.getenv(MAX_MESSAGE_SIZE_ENV);
        if (env != null && !env.trim().isEmpty()) {
            return parsePositiveInt(MAX_MESSAGE_SIZE_ENV, env);
        }
        // null means the builder size was never set.
        return (null == maxMessageSize) ? defaultValue : maxMessageSize.intValue();
    }

    private Set<Dimension> resolveEnvVariableDimensions() {
        Set<Dimension> set = new HashSet<>();
        variableResolver.getenv().forEach((k, v) -> {
            // The prefix match is case-sensitive, and the rest of the name becomes the dimension
            // name, e.g. STATSD_DIMENSION_region gives region.
            if (k.startsWith(DIMENSION_ENV_PREFIX)) {
                set.add(Dimension.of(k.substring(DIMENSION_ENV_PREFIX.length()), v));
            }
        });
        return set;
    }

    private boolean resolveDisablePlatformDimensions() {
        String env = variableResolver.getenv(DISABLE_PLATFORM_DIMENSIONS_ENV);
        // Any non-blank value overrides the builder. So "false" restores platform dimensions even
        // after disablePlatformDimensions() was called.
        return (env != null && !env.trim().isEmpty()) ? Boolean.parseBoolean(env.toLowerCase().trim())
                : disablePlatformDimensions;
    }

    private long resolveSamplingInterval() {
        String env = variableResolver.getenv(INTERVAL_ENV);
        return (env != null && !env.trim().isEmpty()) ? parsePositiveLong(INTERVAL_ENV, env) : samplingInterval;
    }

    private int resolveQueueSize() {
        String env = variableResolver.getenv(QUEUE_SIZE_ENV);
        return (env != null && !env.trim().isEmpty()) ? parsePositiveInt(QUEUE_SIZE_ENV, env) : queueSize;
    }

    private Duration resolveQuietStartup() {
        String env = variableResolver.getenv(QUIET_STARTUP_ENV);
        // The environment value is in whole seconds, e.g. 5 gives five seconds. Zero is rejected
        // here, even though the builder default is zero.
        return (env != null && !env.trim().isEmpty()) ? Duration.ofSeconds(parsePositiveInt(QUIET_STARTUP_ENV, env))
                : quietStartup;
    }

    /**
     * The positive check throws IllegalArgumentException, which the NumberFormatException catch
     * does not intercept, so it escapes with its own message. Values beyond Integer.MAX_VALUE are
     * reported as not valid integers.
     */
    private static int parsePositiveInt(String name, String value) {
        try {
            int i = Integer.parseInt(value.trim());
            if (i < 1) {
                throw new IllegalArgumentException(String.format("Environment variable %s must be positive", name));
            }
            return i;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(String.format("Environment variable %s value '%s' is not a "
                    + "valid integer", name, value));
        }
    }

    /**
     * Same rules as parsePositiveInt, applied to long values.
     */
    private static long parsePositiveLong(String name, String value) {
        try {
            long i = Long.parseLong(value.trim());
            if (i < 1) {
                throw new IllegalArgumentException(String.format("Environment variable %s must be positive", name));
            }
            return i;
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(String.format("Environment variable %s value '%s' is not a "
                    + "valid long integer", name, value));
        }
    }
}
