package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Thrown when an elliptic curve point is not valid.
 */
public class InvalidEcPointException extends Exception {
}
