/*
 * Picks the dimension resolver for the running environment. It checks Kubernetes first, then Cloud
 * Foundry, and otherwise falls back to DefaultDimensionResolver. The chosen resolver receives the
 * same variable resolver that was used for detection.
 */
package com.belritia.collection.instr.statsd.env;

public final class DimensionResolverFactory {
    private DimensionResolverFactory() {
    }

    public static DimensionResolver create() {
        return create(new SystemEnvironmentVariableResolver());
    }

    public static DimensionResolver create(EnvironmentVariableResolver variableResolver) {
        if (isKubernetes(variableResolver)) {
            return new KubernetesDimensionResolver(variableResolver);
        }
        // Because the Kubernetes check runs first, an environment with both Kubernetes and Cloud
        // Foundry indicators gets the Kubernetes resolver.
        return isCloudFoundry(variableResolver) ? new CloudFoundryDimensionResolver(variableResolver) : new DefaultDimensionResolver(variableResolver);
    }

    private static boolean isCloudFoundry(EnvironmentVariableResolver variableResolver) {
        // Presence alone counts, as for Kubernetes.
        return variableResolver.getenv(CloudFoundryDimensionResolver.VCAP_APPLICATION) != null
                || variableResolver.getenv(CloudFoundryDimensionResolver.CF_INSTANCE_GUID) != null;
    }

    private static boolean isKubernetes(EnvironmentVariableResolver variableResolver) {
        // Reading KUBE_INDICATORS triggers KubernetesDimensionResolver's static initializer, so
        // the set is filled before the loop runs. Any non-null value counts, including an empty
        // one.
        for (String e : KubernetesDimensionResolver.KUBE_INDICATORS) {
            if (variableResolver.getenv(e) != null) {
                return true;
            }
        }

        return false;
    }
}
