package com.belritia.collection.instr;

import java.util.Locale;

/**
 * String helpers shared by the clients, the dimension resolvers and the JVM collectors.
 */
public final class InstrumentationUtils {

    private InstrumentationUtils() {
        // prevent instantiation
    }

    /**
     * @param value the text to check
     * @return {@code true} if the text is {@code null}, empty or only whitespace
     */
    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Turns an OpenTelemetry attribute key into the name of the environment variable that holds
     * its value, e.g. {@code k8s.pod.name} gives {@code K8S_POD_NAME}.
     *
     * @param key the attribute key
     * @return the environment variable name
     */
    public static String otelToEnv(String key) {
        return key.toUpperCase(Locale.ROOT).replace('.', '_');
    }
}
