package com.amazonaws.cloudhsm.jce.provider;

import java.util.Objects;

/**
 * A service the provider registers: its JCA type, its algorithm name and the class that
 * implements it.
 */
final class SupportedTransformation {
    /** The JCA service type, e.g. "Cipher". */
    private final String serviceType;

    /** The algorithm or transformation name, e.g. "AESWrap/ECB/PKCS5Padding". */
    private final String serviceAlgorithm;

    /** The class implementing the service. */
    private final Class<?> serviceImplementation;

    /**
     * @param serviceType the JCA service type, e.g. "Cipher"
     * @param serviceAlgorithm the algorithm or transformation name
     * @param serviceImplementation the class implementing the service
     */
    SupportedTransformation(final String serviceType, final String serviceAlgorithm,
            final Class<?> serviceImplementation) {
        this.serviceType = serviceType;
        this.serviceAlgorithm = serviceAlgorithm;
        this.serviceImplementation = serviceImplementation;
    }

    /**
     * @return the JCA service type, e.g. "Cipher"
     */
    String getServiceType() {
        return serviceType;
    }

    /**
     * @return the algorithm or transformation name
     */
    String getServiceAlgorithm() {
        return serviceAlgorithm;
    }

    /**
     * @return the class implementing the service
     */
    Class<?> getServiceImplementation() {
        return serviceImplementation;
    }

    /**
     * @return the service type and the algorithm joined by a dot, e.g. "Cipher.AESWrap/ECB/PKCS5Padding"
     */
    String getTransformationString() {
        // This is the "Type.Algorithm" key form that java.security.Provider uses for service
        // entries, for example "Cipher.AESWrap/ECB/PKCS5Padding".
        return serviceType + "." + serviceAlgorithm;
    }

    /**
     * Two transformations are equal when type, algorithm and implementation class are equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(other instanceof SupportedTransformation)) {
            return false;
        }
        final SupportedTransformation that = (SupportedTransformation) other;
        // Objects.equals tolerates null fields. The implementation is compared as a Class, so
        // equal names from different class loaders do not match.
        return Objects.equals(serviceType, that.serviceType)
                && Objects.equals(serviceAlgorithm, that.serviceAlgorithm)
                && Objects.equals(serviceImplementation, that.serviceImplementation);
    }

    /**
     * Hash over type, algorithm and implementation class, consistent with {@link #equals(Object)}.
     */
    @Override
    public int hashCode() {
        // This hashes exactly the fields equals compares, so equal entries collapse when stored in
        // a set or used as map keys.
        return Objects.hash(serviceType, serviceAlgorithm, serviceImplementation);
    }
}
