/*
 * Abstracts variable lookup so resolvers can read a substitute environment.
 */
package com.belritia.collection.instr.statsd.env;

import java.util.Map;

public interface EnvironmentVariableResolver {
    String getenv(String varName);

    Map<String, String> getenv();
}
