/*
 * Holds one HSM cluster's settings, checked when the object is made, and renders them as JSON for
 * the provider's configuration. The constructor rejects a null or empty server set and settles the
 * cluster identifier before storing any field. toJson writes the type and a cluster object; it
 * hands each server and the optional proxy hostnames to their own toJson and formats the options
 * itself. The text it returns has no outer braces, so the caller must place it inside an object.
 */
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.exception.InternalException;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalExceptionCause;

import java.security.InvalidParameterException;
import java.security.ProviderException;
import java.security.Security;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * CloudHsmCluster represents an CloudHSM cluster object which is
 * created by clients via {@link CloudHsmClusterBuilder}. This class
 * holds the HSM specific partition cluster configuration passed into
 * {@link CloudHsmProvider} constructor via {@link #builder()}
 *
 */
public final class CloudHsmCluster {
    private final String clusterType;
    private String clusterUniqueIdentifier;
    private final String hsmCAFilePath;
    private final Set<CloudHsmServer> servers;
    private final Map<String, Object> options;
    private final Optional<CloudHsmProxyHostnamesConfig> proxyHostnamesConfig;

    CloudHsmCluster(String clusterType, String clusterUniqueIdentifier, String hsmCAFilePath, Set<CloudHsmServer> servers,
            Map<String, Object> options, Optional<CloudHsmProxyHostnamesConfig> proxyHostnamesConfig) throws InvalidParameterException {
        // A null set is reported as an internal error, while an empty set is the caller's mistake
        // and gets InvalidParameterException.
        if (servers == null) {
            throw new InternalException(InternalExceptionCause.UNEXPECTED_ERROR, MessageFormat.format(ErrorMessages.UNKNOWN_EXCEPTION.getMessage(), "Servers config is null."));
        }
        if (servers.isEmpty()) {
            throw new InvalidParameterException(ErrorMessages.SERVERS_CONFIG_IS_EMPTY.getMessage());
        }
        validateAndSetupClusterUniqueIdentifier(clusterUniqueIdentifier);
        this.servers = servers;
        this.hsmCAFilePath = hsmCAFilePath;
        this.clusterType = clusterType;
        this.options = options;
        this.proxyHostnamesConfig = proxyHostnamesConfig;

    }

    /**
     * Null or empty input yields "CloudHSM-" plus a random UUID, which holds only hex digits and
     * hyphens and so is not sanitized. Any other value must not already name an installed security
     * provider, because the identifier is used for provider registration; it is then sanitized for
     * JSON.
     */
    private void validateAndSetupClusterUniqueIdentifier(String passedClusterUniqueIdentifier) throws ProviderException {
        if (passedClusterUniqueIdentifier == null || passedClusterUniqueIdentifier.isEmpty()) {
            // Generate new UUID for cluster id
            clusterUniqueIdentifier = "CloudHSM-" + UUID.randomUUID();
        } else {
            if (Security.getProvider(passedClusterUniqueIdentifier) == null) {
                clusterUniqueIdentifier = ConfigUtils.sanitizeInputForJson(passedClusterUniqueIdentifier, "cluster unique identifier");
            } else {
                throw new ProviderException(MessageFormat.format(ErrorMessages.PROVIDER_ALREADY_REGISTERED.getMessage(), passedClusterUniqueIdentifier));
            }
        }
    }

    /**
     * @return a new {@link CloudHsmClusterBuilder} for creating a
     *         Cloud HSM Cluster Object
     */
    public static CloudHsmClusterBuilder builder() {
        return new CloudHsmClusterBuilder();
    }

    /**
     * Returns Unique ID generated for provider registration
     * 
     * @return cluster unique identifier.
     */
    public String getClusterUniqueIdentifier() {
        return this.clusterUniqueIdentifier;
    }

    /**
     * Output shape:
     * "type":"hsm1","cluster":{"cluster_id":...,"hsm_ca_file":...,"servers":[...],"options":{...}}.
     * The cluster id is appended as is because the constructor already sanitized or generated it,
     * and the final brace closes only the cluster object.
     */
    String toJson() {
        final StringBuilder builder = new StringBuilder();
        builder.append("\"type\":").append("\"").append(ConfigUtils.sanitizeInputForJson(this.clusterType, "cluster type")).append("\",")
                .append("\"cluster\":").append("{").append("\"cluster_id\":").append("\"").append(this.clusterUniqueIdentifier).append("\",")
                .append("\"hsm_ca_file\":").append("\"")
                .append(ConfigUtils.sanitizeInputForJson(this.hsmCAFilePath, "hsm ca file path")).append("\",");
        builder.append("\"servers\":[").append(mapServersConfigToJson()).append("],");
        // Proxy hostnames appear only when configured, and they come before options so the comma
        // written here is followed by another member.
        this.proxyHostnamesConfig.ifPresent(
                proxyHostnamesConfig -> builder.append("\"proxy_hostnames\":").append(proxyHostnamesConfig.toJson()).append(","));
        return builder.append("\"options\":").append(mapOptionalParamsToJson(this.options)).append("}").toString();
    }

    /**
     * Each server's JSON is written with a trailing comma, and then the last character is dropped,
     * so for servers A and B the text "A,B," becomes "A,B". Because the constructor requires a
     * non-empty set, that last character is a comma. Servers appear in the set's iteration order.
     */
    private String mapServersConfigToJson() {
        final StringBuilder builder = new StringBuilder();
        this.servers.forEach(server -> {
            builder.append(String.format("%s,", server.toJson()));
        });
        return String.format("%s", builder.toString().replaceAll(".$", ""));
    }

    private String mapOptionalParamsToJson(Map<String, Object> options) {
        final StringBuilder builder = new StringBuilder();

        // String values are sanitized and quoted, and other values are written through their
        // toString. For the options mode="x" and retries=3, the builder holds "mode":
        // "x","retries": 3, before the trailing comma is removed.
        options.entrySet().forEach(entry -> {

            Object paramValue = entry.getValue();
            if (String.class.isInstance(entry.getValue())) {
                paramValue = String.format("\"%s\"", ConfigUtils.sanitizeInputForJson((String) paramValue, "optional parameter " + entry.getKey()));
            }
            builder.append(String.format("\"%s\": %s,", entry.getKey(), paramValue));
        });
        String jsonFormattedOptionalParameters = String.join(",", builder).trim();
        // With no options the text is empty, replaceAll finds no character to drop, and the result
        // is {}.
        return String.format("{%s}", jsonFormattedOptionalParameters.replaceAll(".$", ""));
    }
}
