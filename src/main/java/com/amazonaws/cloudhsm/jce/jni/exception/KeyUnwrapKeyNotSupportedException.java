package com.amazonaws.cloudhsm.jce.jni.exception;

import java.security.InvalidKeyException;

/**
 * Thrown when the key cannot be used to unwrap keys.
 */
public class KeyUnwrapKeyNotSupportedException extends InvalidKeyException {
}
