package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Thrown on an internal or unexpected error.
 */
public class InternalException extends RuntimeException {
    /** The reason for this exception. */
    private final InternalExceptionCause exceptionCause;

    /**
     * Creates the exception.
     *
     * @param exceptionCause the reason
     * @param message the detail message
     */
    public InternalException(InternalExceptionCause exceptionCause, String message) {
        // The cause is stored as given; nothing here checks it for null.
        super(message);
        this.exceptionCause = exceptionCause;
    }

    /**
     * Creates the exception.
     *
     * @param exceptionCause the reason
     * @param message the detail message
     * @param cause the underlying throwable
     */
    public InternalException(InternalExceptionCause exceptionCause, String message, Throwable cause) {
        // This form keeps both a custom message and the original throwable in the chain.
        super(message, cause);
        this.exceptionCause = exceptionCause;
    }

    /**
     * Creates the exception.
     *
     * @param exceptionCause the reason
     * @param cause the underlying throwable
     */
    public InternalException(InternalExceptionCause exceptionCause, Throwable cause) {
        // Throwable(cause) sets the message to cause.toString(), or to null when cause is null.
        super(cause);
        this.exceptionCause = exceptionCause;
    }

    /**
     * Returns the reason for this exception.
     *
     * @return the reason
     */
    public InternalExceptionCause getExceptionCause() {
        // Callers can tell INTERNAL_ERROR from UNEXPECTED_ERROR without parsing the message.
        return exceptionCause;
    }
}
