package com.amazonaws.cloudhsm.jce.provider;

/**
 * Typed keys for {@link CloudHsmClusterBuilder#withOptions(Object, Object)}. Each constant names an
 * option key and the class its value must have. Constants are added only for options the
 * configuration reader reads; none does yet, so there are none.
 */
public enum OptionalParameters {
    /**
     * The lone semicolon ends an empty constant list. The fields and constructor stay so that a
     * constant can be added as NAME("key", ValueType.class).
     */
    ;

    /** The key written to the "options" object of the configuration. */
    private final String optionalParametersKey;

    /** The class a value for this option must be an instance of. */
    private final Class<?> optionalParametersValueClass;

    /**
     * @param optionalParametersKey the key written to the configuration
     * @param optionalParametersValueClass the class a value must be an instance of
     */
    OptionalParameters(final String optionalParametersKey, final Class<?> optionalParametersValueClass) {
        // The key and value class are fixed per constant and have no setters.
        this.optionalParametersKey = optionalParametersKey;
        this.optionalParametersValueClass = optionalParametersValueClass;
    }

    /**
     * @return the key written to the configuration
     */
    String getOptionalParametersKey() {
        return optionalParametersKey;
    }

    /**
     * @return the class a value must be an instance of
     */
    Class<?> getOptionalParametersValueClass() {
        return optionalParametersValueClass;
    }
}
