package com.amazonaws.cloudhsm.jce.jni.exception;

import java.security.InvalidAlgorithmParameterException;

/**
 * Thrown when a parameter of an AES wrap operation is not valid.
 */
public class AesWrapInvalidParameterException extends InvalidAlgorithmParameterException {
    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public AesWrapInvalidParameterException(String message) {
        // Because it extends InvalidAlgorithmParameterException, it can leave JCE methods that
        // declare only that type.
        super(message);
    }
}
