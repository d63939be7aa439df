package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Reasons an attribute could not be added, carried by {@link AddAttributeException}.
 */
public enum AddAttributeExceptionCause {
    /** An attribute needs another attribute that the map lacks. */
    INCOMPLETE_ATTRIBUTE_MAP,

    /** The value is not valid for the attribute. */
    INVALID_ATTRIBUTE_VALUE
}
