package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Thrown when a key attribute is not valid.
 */
public class AttributeException extends RuntimeException {
    /** The reason for this exception. */
    private final AttributeExceptionCause exceptionCause;

    /**
     * Creates the exception.
     *
     * @param exceptionCause the reason
     * @param message the detail message
     */
    public AttributeException(AttributeExceptionCause exceptionCause, String message) {
        // This is unchecked, so it can leave methods that do not declare it. The cause is stored
        // as given, null included.
        super(message);
        this.exceptionCause = exceptionCause;
    }

    /**
     * Returns the reason for this exception.
     *
     * @return the reason
     */
    public AttributeExceptionCause getExceptionCause() {
        return exceptionCause;
    }
}
