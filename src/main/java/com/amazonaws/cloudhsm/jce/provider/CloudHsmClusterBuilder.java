package com.amazonaws.cloudhsm.jce.provider;

import java.security.InvalidParameterException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Builder class for {@link CloudHsmCluster}.
 *
 */

public class CloudHsmClusterBuilder {

    /**
     * Keys are either OptionalParameters keys or raw strings; a later call with the same key
     * replaces the earlier value.
     */
    private Map<String, Object> options=new HashMap<String, Object>();
    private String clusterUniqueIdentifier;
    /**
     * Default cluster type used when withClusterType is never called.
     */
    private String clusterType="hsm1";
    private String hsmCAFilePath;
    /**
     * A set, so adding an equal server twice keeps a single entry.
     */
    private Set<CloudHsmServer> servers=new HashSet<CloudHsmServer>();
    private CloudHsmProxyHostnamesConfig proxyHostnamesConfig;

    CloudHsmClusterBuilder() {
    }


    public CloudHsmClusterBuilder withClusterUniqueIdentifier(String clusterUniqueIdentifier) {
        this.clusterUniqueIdentifier = clusterUniqueIdentifier;
        return this;
    }

    /**
     * Accepts an OptionalParameters enum, whose value must match its declared class, or a plain
     * String key with a value of any type. Any other key type is rejected.
     */
    public CloudHsmClusterBuilder withOptions(Object optionalParameter,Object optionalParameterValue) throws InvalidParameterException {

        // If it is a custom defined parameter the we want to cast it correctly from the argument
        if( OptionalParameters.class.isInstance(optionalParameter)){
            OptionalParameters optionalParameters = (OptionalParameters) optionalParameter;
            // A null value fails this check too, and is reported with a null class.
            if(!optionalParameters.getOptionalParametersValueClass().isInstance(optionalParameterValue)){
                throw new InvalidParameterException(MessageFormat.format(ErrorMessages.OPTIONAL_PARAMETERS_ATTRIBUTE_VALUES_INVALID.getMessage(),optionalParameters.getOptionalParametersValueClass(),optionalParameterValue == null ? null : optionalParameterValue.getClass()));
            }
            options.put(optionalParameters.getOptionalParametersKey(), optionalParameterValue);
        }else if(String.class.isInstance(optionalParameter)){
            options.put((String) optionalParameter, optionalParameterValue);
        }else {
            throw new InvalidParameterException(ErrorMessages.OPTIONAL_PARAMETERS_UNSUPPORTED_TYPE.getMessage());
        }
        return this;
    }

    public CloudHsmClusterBuilder withClusterType(String clusterType) {
        this.clusterType = clusterType;
        return this;
    }

    public CloudHsmClusterBuilder withHsmCAFilePath(String hsmCAFilePath) {
        this.hsmCAFilePath = hsmCAFilePath;
        return this;
    }

    /**
     * Null servers are refused here so the server set never holds null when serialized.
     */
    public CloudHsmClusterBuilder withServer(CloudHsmServer server) {
        if(server==null){
            throw new InvalidParameterException(ErrorMessages.SERVER_CONFIG_OBJECT_NULL.getMessage());
        }
        this.servers.add(server);
        return this;
    }

    public CloudHsmClusterBuilder withProxyHostnamesConfig(CloudHsmProxyHostnamesConfig proxyHostnamesConfig) {
        if(proxyHostnamesConfig==null){
            throw new InvalidParameterException(ErrorMessages.PROXY_HOSTNAMES_OBJECT_IS_NULL.getMessage());
        }
        this.proxyHostnamesConfig = proxyHostnamesConfig;
        return this;

    }

    /**
     * Builder method to create {@link CloudHsmCluster} object.
     *
     * @return instance of {@link CloudHsmCluster}
     */

    public CloudHsmCluster build() throws InvalidParameterException {
        // Copies of the builder's set and map are passed, so later builder calls leave an already
        // built cluster unchanged.
        return new CloudHsmCluster(this.clusterType, this.clusterUniqueIdentifier, this.hsmCAFilePath, new HashSet<CloudHsmServer>(this.servers), new HashMap<String, Object>(this.options), Optional.ofNullable(this.proxyHostnamesConfig));
    }

}
