package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Reasons for a {@link DataException}.
 */
public enum DataExceptionCause {
    /** The data length is out of range. */
    DATA_LEN_RANGE
}
