package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Thrown when elliptic curve parameters are not valid or not supported.
 */
public class InvalidEcParameterException extends Exception {
    /** The reason for this exception. */
    private final InvalidEcParameterExceptionCause exceptionCause;

    /**
     * Creates the exception.
     *
     * @param exceptionCause the reason
     * @param message the detail message
     */
    public InvalidEcParameterException(InvalidEcParameterExceptionCause exceptionCause, String message) {
        // This is a checked exception, so callers must declare or catch it. The cause is stored as
        // given, null included.
        super(message);
        this.exceptionCause = exceptionCause;
    }

    /**
     * Returns the reason for this exception.
     *
     * @return the reason
     */
    public InvalidEcParameterExceptionCause getExceptionCause() {
        // Callers can branch on the cause instead of parsing the message.
        return exceptionCause;
    }
}
