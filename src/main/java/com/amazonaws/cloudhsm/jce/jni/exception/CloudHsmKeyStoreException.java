package com.amazonaws.cloudhsm.jce.jni.exception;

import java.security.KeyStoreException;

/**
 * Thrown when a CloudHSM key store operation fails.
 */
public class CloudHsmKeyStoreException extends KeyStoreException {
    /** The reason for this exception. */
    private final CloudHsmKeyStoreExceptionCause exceptionCause;

    /**
     * Creates the exception.
     *
     * @param exceptionCause the reason
     * @param message the detail message
     */
    public CloudHsmKeyStoreException(CloudHsmKeyStoreExceptionCause exceptionCause, String message) {
        // Because it extends KeyStoreException, it passes through KeyStore methods that declare
        // that type. The cause tells alias, chain, key and unsupported failures apart.
        super(message);
        this.exceptionCause = exceptionCause;
    }

    /**
     * Returns the reason for this exception.
     *
     * @return the reason
     */
    public CloudHsmKeyStoreExceptionCause getExceptionCause() {
        return exceptionCause;
    }
}
