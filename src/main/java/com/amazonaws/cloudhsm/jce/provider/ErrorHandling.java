package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.exception.InternalException;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalExceptionCause;

/**
 * Turns exceptions caught in provider code into unchecked exceptions that callers can throw.
 */
final class ErrorHandling {

    /** Static helpers only. */
    private ErrorHandling() {}

    /**
     * Returns a RuntimeException as it is; wraps any other exception in an {@link InternalException}
     * with cause {@link InternalExceptionCause#UNEXPECTED_ERROR}.
     *
     * @param e the caught exception
     * @return the exception to throw
     */
    static RuntimeException asCloudhsmException(final Exception e) {
        // RuntimeExceptions, including InternalException, are returned unchanged, so an already
        // converted exception is never wrapped twice.
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        return new InternalException(InternalExceptionCause.UNEXPECTED_ERROR, e);
    }
}
