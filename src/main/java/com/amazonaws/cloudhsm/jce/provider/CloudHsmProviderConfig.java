package com.amazonaws.cloudhsm.jce.provider;

import java.security.InvalidParameterException;
import java.text.MessageFormat;

/**
 * Configuration of a {@link CloudHsmProvider}: the cluster it connects to. Created through
 * {@link #builder()}.
 */
public final class CloudHsmProviderConfig {

    /** The cluster the provider connects to. */
    private final CloudHsmCluster cluster;

    /**
     * @param cluster the cluster the provider connects to
     */
    private CloudHsmProviderConfig(final CloudHsmCluster cluster) {
        this.cluster = cluster;
    }

    /**
     * @return a new {@link Builder} for a provider configuration
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the cluster the provider connects to
     */
    public CloudHsmCluster getCluster() {
        return cluster;
    }

    /**
     * @return the configuration as the JSON document read by the native library
     */
    String toJson() {
        // The braces around the cluster object are added here, so cluster.toJson() is expected to
        // give only its members. The "clusters" array always holds exactly one entry.
        return "{\"clusters\":[{" + cluster.toJson() + "}]}";
    }

    /**
     * Builder for {@link CloudHsmProviderConfig}.
     */
    public static final class Builder {

        /** The cluster; required. */
        private CloudHsmCluster cluster;

        /** Use {@link CloudHsmProviderConfig#builder()}. */
        private Builder() {}

        /**
         * @param cluster the cluster the provider connects to
         * @return this builder
         */
        public Builder withCluster(final CloudHsmCluster cluster) {
            // A second call replaces the earlier cluster. Null is accepted here and only rejected
            // by build().
            this.cluster = cluster;
            return this;
        }

        /**
         * @return the provider configuration
         * @throws InvalidParameterException if no cluster was given
         */
        public CloudHsmProviderConfig build() throws InvalidParameterException {
            // This is the only null check on the cluster, so getCluster() never returns null on a
            // built config.
            if (cluster == null) {
                throw new InvalidParameterException(
                        MessageFormat.format(ErrorMessages.PARAMETER_OBJECT_IS_NULL.getMessage(), "cluster"));
            }
            return new CloudHsmProviderConfig(cluster);
        }
    }
}
