package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Thrown when a key cannot be removed from the HSM.
 */
public class KeyRemovalException extends Exception {
}
