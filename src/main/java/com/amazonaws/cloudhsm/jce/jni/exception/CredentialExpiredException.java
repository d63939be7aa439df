package com.amazonaws.cloudhsm.jce.jni.exception;

import javax.security.auth.login.LoginException;

/**
 * Thrown when the login credentials have expired.
 */
public class CredentialExpiredException extends LoginException {
}
