package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Reasons for an {@link InternalException}.
 */
public enum InternalExceptionCause {
    /** An error inside the provider or the native library. */
    INTERNAL_ERROR,

    /** An error that the provider did not expect. */
    UNEXPECTED_ERROR
}
