package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Reasons for an {@link AttributeException}.
 */
public enum AttributeExceptionCause {
    /** The value is not valid for the attribute. */
    INVALID_ATTRIBUTE_VALUE
}
