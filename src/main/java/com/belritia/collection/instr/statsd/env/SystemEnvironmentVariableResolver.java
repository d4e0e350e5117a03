/*
 * Default resolver that delegates each lookup to the live process environment.
 */
package com.belritia.collection.instr.statsd.env;

import java.util.Map;

public class SystemEnvironmentVariableResolver implements EnvironmentVariableResolver {
    public SystemEnvironmentVariableResolver() {
    }

    @Override
    public String getenv(String varName) {
        return System.getenv(varName);
    }

    @Override
    public Map<String, String> getenv() {
        // System.getenv returns an unmodifiable map.
        return System.getenv();
    }
}
