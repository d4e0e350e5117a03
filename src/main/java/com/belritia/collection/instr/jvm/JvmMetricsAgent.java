package com.belritia.collection.instr.jvm;

import com.belritia.collection.instr.statsd.StatsdClientBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A Java agent for instrumenting a JVM. This class should never be instantiated directly.
 * <p>
 * It may be used as a Java agent as follows.
 * <pre>
 * {@code
 * java \
 * -javaagent:$PATH_TO_JAR=$AGENT_ARGS \
 * -cp $CLASSPATH \
 * $MAIN_CLASS \
 * }
 * </pre>
 * <p>
 * The agent is configured with the {@code -javaagent} JVM argument. Agent arguments are passed in
 * as {@code key=value} pairs separated by commas. For example.
 * <pre>
 * {@code
 * java -javaagent:/path/to/agent.jar=arg1=1,arg2=2 -jar <application.jar>
 * }
 * </pre>
 * <p>
 * If no {@code collect} argument is given, all categories of metrics are collected. Agent arguments are defined
 * in the table below.
 *
 * <table border="1">
 *     <tr><th>Argument</th><th>Values</th><th>Required</th><th>Description</th></tr>
 *     <tr><td>collect</td><td>{@code memory}, {@code os}, {@code runtime}, {@code threading}</td><td>No</td><td>Defines which category of metrics are collected. Multiple instances of this argument may be defined to collect multiple categories of metrics.</td></tr>
 *     <tr><td>dimension</td><td>{@code <key>:<value>}</td><td>No</td><td>Defines a dimension that will be added to all metrics</td></tr>
 *     <tr><td>log</td><td></td><td>No</td><td>Prints errors to {@code System.err}. By default, errors are not logged.</td></tr>
 *     <tr><td>maxMessageSize</td><td>>= 128</td><td>No</td><td>Defines the maximum size of the underlying data buffer. See {@link StatsdClientBuilder#maxMessageSize(int)} for details.</td></tr>
 *     <tr><td>reportingInterval</td><td>>= 1000</td><td>No</td><td>Defines the frequency in milliseconds that metrics are collected and sent to the server. Default: 10000</td></tr>
 *     <tr><td>protocol</td><td>{@code tcp}, {@code udp}, {@code stdout}</td><td>No</td><td>Defines the channel type used to send metrics.</td></tr>
 *     <tr><td>workerThreads</td><td>>= 1</td><td>No</td><td>Defines the number of worker threads that will collect and report on metrics. Default 2</td></tr>
 * </table>
 *
 * Example
 * <pre>
 * {@code
 * java -javaagent:/path/to/agent.jar=collect=memory,collect=runtime -jar <application.jar>
 * }
 * </pre>
 */
public class JvmMetricsAgent {

    /**
     * Option values cannot contain these separators, because splitting happens before any value is
     * read.
     */
    private static final String OPTION_SEP = ",";
    private static final String VALUE_SEP = "=";
    private static final String DIMENSION_SEP = ":";
    private static final String ARG_COLLECT = "collect";
    private static final String ARG_COLLECT_MEMORY = "memory";
    private static final String ARG_COLLECT_OS = "os";
    private static final String ARG_COLLECT_RUNTIME = "runtime";
    private static final String ARG_COLLECT_THREADING = "threading";
    private static final String ARG_DIMENSION = "dimension";
    private static final String ARG_LOG = "log";
    private static final String ARG_MAX_MESSAGE_SIZE = "maxMessageSize";
    private static final String ARG_REPORTING_INTERVAL = "reportingInterval";
    private static final String ARG_PROTOCOL = "protocol";
    private static final String ARG_PROTOCOL_TCP = "tcp";
    private static final String ARG_PROTOCOL_UDP = "udp";
    private static final String ARG_PROTOCOL_STDOUT = "stdout";
    private static final String ARG_WORKER_THREADS = "workerThreads";

    private JvmMetricsAgent() {
        // prevent instantiation
    }

    /**
     * <p>Called before the application's main method is called.
     *
     * @param agentArgs     Arguments passed to the agent.
     * @param instrumentation   The instrumentation to transform classes.
     */
    @SuppressWarnings("unused") // invoked by the JVM
    public static void premain(final String agentArgs, final Instrumentation instrumentation){
        // A failed startup ends the JVM with status 1 rather than letting the application run
        // without metrics. Argument errors print only their message, while other failures also
        // print a stack trace.
        try {
            start(agentArgs);
        } catch (IllegalArgumentException ex){
            System.err.println(String.format("%s: %s", JvmMetricsAgent.class.getSimpleName(), ex.getMessage()));
            System.exit(1);
        } catch (Exception ex){
            System.err.println(String.format("%s: Startup failed", JvmMetricsAgent.class.getSimpleName()));
            ex.printStackTrace();
            System.exit(1);
        }
    }

    static JvmMetrics start(final String agentArgs){

        final JvmMetricsBuilder builder = new JvmMetricsBuilder();
        final StatsdClientBuilder clientBuilder = new StatsdClientBuilder();
        // collectors are created once the client and error callback are configured
        final List<Runnable> collectOptions = new ArrayList<>();

        if (agentArgs != null && !agentArgs.trim().isEmpty()){
            // An empty pair, as in "a=1,,b=2", yields an empty argument name and is rejected as
            // invalid.
            for (final String pair : agentArgs.trim().split(OPTION_SEP)){
                // "key=" splits to one element because trailing empty strings are dropped, so it
                // fails as missing a value. "key=a=b" has three parts and is rejected here.
                final String[] split = pair.split(VALUE_SEP);
                if (split.length > 2){
                    throw new IllegalArgumentException(String.format("Invalid argument '%s'", pair));
                }

                final String arg = split[0].trim();
                final String val = split.length == 1 ? null : split[1].trim();

                switch (arg){
                    case ARG_COLLECT:
                        // Values are matched case-sensitively. Repeating collect with the same
                        // value adds nothing new, because the builder keeps one collector per
                        // class.
                        switch (requiredValue(arg, val)){
                            case ARG_COLLECT_MEMORY:
                                collectOptions.add(builder::collectMemoryMetrics);
                                break;
                            case ARG_COLLECT_OS:
                                collectOptions.add(builder::collectOperatingSystemMetrics);
                                break;
                            case ARG_COLLECT_RUNTIME:
                                collectOptions.add(builder::collectRuntimeMetrics);
                                break;
                            case ARG_COLLECT_THREADING:
                                collectOptions.add(builder::collectThreadMetrics);
                                break;
                            default:
                                throw new IllegalArgumentException(String.format("Invalid collect option '%s'", val));
                        }
                        break;

                    case ARG_DIMENSION:
                        // "env:prod" gives key env and value prod. "env" on its own passes a null
                        // value on to the client builder.
                        final String[] dim = requiredValue(arg, val).split(DIMENSION_SEP);
                        final String dimKey = dim[0].trim();
                        final String dimValue = dim.length == 1 ? null : dim[1].trim();
                        clientBuilder.defaultDimension(dimKey, dimValue);
                        break;

                    // Routes errors from both collection and sending to System.err.
                    case ARG_LOG:
                        builder.errorCallback(JvmMetricsAgent::logError);
                        clientBuilder.errorCallback(JvmMetricsAgent::logError);
                        break;

                    case ARG_MAX_MESSAGE_SIZE:
                        // The minimum of 128 is enforced here before the client builder sees the
                        // value.
                        clientBuilder.maxMessageSize(parseInt(arg, val, 128));
                        break;

                    case ARG_REPORTING_INTERVAL:
                        // Parsed as an int number of milliseconds. The builder also rejects
                        // anything below 1000.
                        builder.reportingInterval(parseInt(arg, val, 1000), TimeUnit.MILLISECONDS);
                        break;

                    case ARG_PROTOCOL:
                        switch (requiredValue(arg, val)){
                            case ARG_PROTOCOL_TCP:
                                clientBuilder.channelType(StatsdClientBuilder.ChannelType.TCP);
                                break;
                            case ARG_PROTOCOL_UDP:
                                clientBuilder.channelType(StatsdClientBuilder.ChannelType.UDP);
                                break;
                            case ARG_PROTOCOL_STDOUT:
                                clientBuilder.channelType(StatsdClientBuilder.ChannelType.STDOUT);
                                break;
                            default:
                                throw new IllegalArgumentException(String.format("Invalid protocol option '%s'", val));
                        }
                        break;

                    case ARG_WORKER_THREADS:
                        builder.workerThreads(parseInt(arg, val, 1));
                        break;

                    default:
                        throw new IllegalArgumentException(String.format("Invalid argument '%s'", arg));
                }
            }
        }

        // The client is built only after every option is read, so dimension, protocol and log
        // settings apply whatever their position in the arguments.
        builder.client(clientBuilder.build());
        // Collector constructors capture the client and error callback as they are at that moment.
        // Running these last lets "collect=memory,log" still log errors from the memory collector.
        collectOptions.forEach(Runnable::run);

        return builder.build();
    }

    /**
     * Missing or empty values, non-numeric text and numbers outside int range all raise
     * IllegalArgumentException. So does a value below min: reportingInterval=500 gives
     * "reportingInterval must be 1000 or greater".
     */
    private static int parseInt(final String arg, final String val, final int min){
        requiredValue(arg, val);
        final int n;
        try {
            n = Integer.parseInt(val);
        } catch (NumberFormatException ex){
            throw new IllegalArgumentException(String.format("%s is invalid: '%s'", arg, val));
        }

        if (n < min){
            throw new IllegalArgumentException(String.format("%s must be %d or greater", arg, min));
        }

        return n;
    }

    private static String requiredValue(final String arg, final String val){
        // The value has already been trimmed, so "key= " arrives as an empty string and is
        // rejected.
        if (val == null || val.isEmpty()){
            throw new IllegalArgumentException(String.format("%s argument requires a value", arg));
        }
        return val;
    }

    /**
     * Builds the whole trace first so it is written in one println, prefixed with the agent name.
     */
    private static void logError(final Throwable t){
        try (StringWriter writer = new StringWriter();
             PrintWriter pw = new PrintWriter(writer)
        ){
            pw.write(JvmMetricsAgent.class.getSimpleName());
            pw.write(": ");
            t.printStackTrace(pw);
            pw.flush();

            System.err.println(writer.toString());

        } catch (IOException ignored){
            t.printStackTrace();
        }
    }
}
