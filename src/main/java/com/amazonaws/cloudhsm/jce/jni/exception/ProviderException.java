package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Thrown when the provider fails to carry out an operation.
 */
public class ProviderException extends RuntimeException {
}
