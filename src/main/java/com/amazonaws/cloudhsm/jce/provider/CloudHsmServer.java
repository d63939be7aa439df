package com.amazonaws.cloudhsm.jce.provider;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.Objects;

/**
 * An HSM server of a cluster, given by host and port. Created through {@link #builder()}.
 */
public final class CloudHsmServer {

    /** Host name or IP address of the server. */
    private final String hostIP;

    /** Port of the server. */
    private final int port;

    /**
     * @param hostIP host name or IP address of the server
     * @param port port of the server
     */
    private CloudHsmServer(final String hostIP, final int port) {
        this.hostIP = hostIP;
        this.port = port;
    }

    /**
     * @return a new {@link Builder} for a server
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the server as a JSON object: {"hostname":"...","port":...}
     */
    String toJson() {
        return "{\"hostname\":\"" + ConfigUtils.sanitizeInputForJson(hostIP, "hostIP") + "\",\"port\":" + port + "}";
    }

    /**
     * Servers are equal when host and port are equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CloudHsmServer)) {
            return false;
        }
        final CloudHsmServer server = (CloudHsmServer) other;
        // build() rejects a null host, so hostIP needs no null check here. Hosts are compared as
        // exact strings, so a name and its IP address, or names differing in case, are not equal.
        return port == server.port && hostIP.equals(server.hostIP);
    }

    /**
     * Hash over host and port.
     */
    @Override
    public int hashCode() {
        // This must use the same fields as equals(), so that equal servers land in the same hash
        // bucket.
        return Objects.hash(hostIP, port);
    }

    /**
     * Builder for {@link CloudHsmServer}.
     */
    public static final class Builder {

        /** Host name or IP address; required. */
        private String hostIP;

        /** Port; 2223 unless set. */
        private int port = 2223;

        /** Use {@link CloudHsmServer#builder()}. */
        private Builder() {}

        /**
         * @param hostIP host name or IP address of the server
         * @return this builder
         */
        public Builder withHostIP(final String hostIP) {
            this.hostIP = hostIP;
            return this;
        }

        /**
         * @param port port of the server
         * @return this builder
         */
        public Builder withPort(final int port) {
            // The port has no range check. Zero or a negative value passes straight into the JSON.
            this.port = port;
            return this;
        }

        /**
         * @return the server
         * @throws InvalidParameterException if the host is null or empty
         */
        public CloudHsmServer build() throws InvalidParameterException {
            if (hostIP == null || hostIP.isEmpty()) {
                throw new InvalidParameterException(
                        MessageFormat.format(ErrorMessages.PARAMETER_STRING_IS_NULL_OR_EMPTY.getMessage(), "hostIP"));
            }
            return new CloudHsmServer(hostIP, port);
        }
    }
}
