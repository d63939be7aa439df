package com.amazonaws.cloudhsm.jce.jni.exception;

/**
 * Thrown when input or output data is not valid.
 */
public class DataException extends RuntimeException {
    /** The reason for this exception. */
    private final DataExceptionCause exceptionCause;

    /**
     * Creates the exception.
     *
     * @param exceptionCause the reason
     * @param message the detail message
     */
    public DataException(DataExceptionCause exceptionCause, String message) {
        // The cause is stored as given; this constructor does not check it for null.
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
    public DataException(DataExceptionCause exceptionCause, String message, Throwable cause) {
        // This form keeps the underlying throwable, so the original stack trace is preserved next
        // to the cause.
        super(message, cause);
        this.exceptionCause = exceptionCause;
    }

    /**
     * Returns the reason for this exception.
     *
     * @return the reason
     */
    public DataExceptionCause getExceptionCause() {
        // Callers can branch on this value instead of parsing the message.
        return exceptionCause;
    }
}
