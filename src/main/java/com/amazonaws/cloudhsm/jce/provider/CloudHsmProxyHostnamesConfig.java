package com.amazonaws.cloudhsm.jce.provider;

import java.security.InvalidParameterException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Proxy settings of a cluster: a proxy type and a map of host names to proxy host names.
 */
public final class CloudHsmProxyHostnamesConfig {

    /** The proxy type. */
    private final String proxyType;

    /** Copy of the proxy map given to the constructor. */
    private final Map<String, String> proxyMap;

    /**
     * @param proxyType the proxy type
     * @param proxyMap the map of host names to proxy host names; copied
     * @throws InvalidParameterException if the type or the map is null or empty
     */
    public CloudHsmProxyHostnamesConfig(final String proxyType, final Map<String, String> proxyMap)
            throws InvalidParameterException {
        if (proxyType == null || proxyType.isEmpty()) {
            throw new InvalidParameterException(ErrorMessages.PROXY_TYPE_EMPTY_OR_NULL.getMessage());
        }
        if (proxyMap == null || proxyMap.isEmpty()) {
            throw new InvalidParameterException(ErrorMessages.PROXY_MAP_EMPTY_OR_NULL.getMessage());
        }
        this.proxyType = proxyType;
        // The LinkedHashMap copy keeps the caller's iteration order, so toJson() writes keys in
        // that order. Later changes to the caller's map do not reach this config.
        this.proxyMap = new LinkedHashMap<>(proxyMap);
    }

    /**
     * @return the config as a JSON object: {"proxy_type":"...","proxy_map":{"...":"...",...}}
     */
    String toJson() {
        final StringBuilder builder = new StringBuilder();
        builder.append("{\"proxy_type\":\"").append(ConfigUtils.sanitizeInputForJson(proxyType, "proxy type"))
                .append("\",\"proxy_map\":{");
        // The separator is empty before the first entry and a comma after it, so the output never
        // has a leading or trailing comma. The constructor rejects an empty map, so there is
        // always at least one entry.
        String separator = "";
        for (final Map.Entry<String, String> entry : proxyMap.entrySet()) {
            builder.append(separator)
                    .append('"').append(ConfigUtils.sanitizeInputForJson(entry.getKey(), "proxy map key")).append("\":")
                    .append('"').append(ConfigUtils.sanitizeInputForJson(entry.getValue(), "proxy map value")).append('"');
            separator = ",";
        }
        return builder.append("}}").toString();
    }
}
