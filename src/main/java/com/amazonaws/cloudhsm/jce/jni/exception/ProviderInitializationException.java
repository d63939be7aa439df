package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Thrown when the provider cannot be initialized.
 */
public class ProviderInitializationException extends Exception {
    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public ProviderInitializationException(String message) {
        // This is a checked exception, unlike the unchecked ProviderException.
        super(message);
    }
}
