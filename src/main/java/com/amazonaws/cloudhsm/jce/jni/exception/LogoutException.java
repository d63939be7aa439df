package com.amazonaws.cloudhsm.jce.jni.exception;

import javax.security.auth.login.LoginException;

/**
 * Thrown when a logout from the HSM fails.
 */
public class LogoutException extends LoginException {
    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public LogoutException(String message) {
        // LoginException is checked, so callers must declare or catch this exception.
        super(message);
    }
}
