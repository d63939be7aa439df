package com.amazonaws.cloudhsm.jce;

/**
 * CloudHSM JCE Provider information.
 */
public final class CloudHsmProviderInformation {
    /**
     * CloudHSM JCE Provider version.
     */
    public static final String VERSION = "unspecified";
    /**
     * Numeric provider version, held as a Double separately from the string VERSION above.
     */
    public static final Double PROVIDER_VERSION = 5016001.0;

    /**
     * CloudHSM JCE Provider name.
     */
    public static final String NAME = "javalib";

    /**
     * Private constructor keeps this constants-only class from being instantiated.
     */
    private CloudHsmProviderInformation() { }
}
