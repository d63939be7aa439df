package com.amazonaws.cloudhsm.jce.jni.exception;

import javax.security.auth.login.LoginException;

/**
 * Thrown when a login to the HSM fails.
 */
public class FailedLoginException extends LoginException {
    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public FailedLoginException(String message) {
        // LoginException is checked, so callers must declare or catch this exception.
        super(message);
    }
}
