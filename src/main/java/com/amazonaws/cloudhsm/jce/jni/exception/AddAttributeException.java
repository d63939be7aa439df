package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Thrown when an attribute cannot be added to an attribute map or builder.
 */
public class AddAttributeException extends Exception {
    /** The reason for this exception. */
    private final AddAttributeExceptionCause exceptionCause;

    /**
     * Creates the exception.
     *
     * @param exceptionCause the reason
     * @param message the detail message
     */
    public AddAttributeException(AddAttributeExceptionCause exceptionCause, String message) {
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
    public AddAttributeExceptionCause getExceptionCause() {
        // Callers can branch on the cause instead of parsing the message.
        return exceptionCause;
    }
}
