package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Reasons for an {@link InvalidEcParameterException}.
 */
public enum InvalidEcParameterExceptionCause {
    /** The elliptic curve field type is not supported. */
    UNSUPPORTED_EC_FIELD
}
