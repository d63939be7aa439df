package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Reasons for a {@link CloudHsmKeyStoreException}.
 */
public enum CloudHsmKeyStoreExceptionCause {
    /** The alias is missing, empty or not usable. */
    INVALID_ALIAS,

    /** The certificate chain is not valid. */
    INVALID_CHAIN,

    /** The key is not valid for the operation. */
    INVALID_KEY,

    /** The operation or key type is not supported. */
    UNSUPPORTED
}
