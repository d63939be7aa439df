package com.amazonaws.cloudhsm.jce;

/**
 * Holds static identity constants for the provider; final with a private constructor.
 */
public final class CloudHsmProviderInformation {
    /**
     * The name of the provider.
     */
    
    public static final String NAME = "javalib";
    /**
     * The version of the provider.
     */
    
    public static final String VERSION = "unspecified";

    
    /**
     * Private so the class holds only constants and is never instantiated.
     */
    private CloudHsmProviderInformation(){}

    
    /**
     * The version of the provider in Double format.
     */
    
    public static final Double PROVIDER_VERSION =  5.018001E6;

}
