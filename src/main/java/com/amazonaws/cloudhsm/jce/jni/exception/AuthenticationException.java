package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Thrown when an operation fails because of authentication.
 */
public class AuthenticationException extends RuntimeException {
    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public AuthenticationException(String message) {
        // This is unchecked, unlike the LoginException subclasses in this package.
        super(message);
    }
}
