package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Thrown when a key is used for an operation it does not allow.
 */
public class KeyUsageException extends RuntimeException {
    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public KeyUsageException(String message) {
        // This is unchecked, so it can leave methods that do not declare it.
        super(message);
    }
}
