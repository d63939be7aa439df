package com.amazonaws.cloudhsm.jce.provider;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the provider, built on {@link java.util.logging}. A logger created for a connection
 * prefixes every message with the connection id and the cluster name.
 */
final class CloudHsmLogger {
    /** The underlying logger, named after the logging class. */
    private final Logger logger;

    /** Text put before every message; empty for a logger without a connection. */
    private final String prefix;

    /**
     * Creates a logger whose messages carry no connection tag.
     *
     * @param clazz the class that logs
     */
    CloudHsmLogger(final Class<?> clazz) {
        // Loggers are looked up by class name, so every instance for the same class shares one
        // java.util.logging logger, with its level and handlers.
        this.logger = Logger.getLogger(clazz.getName());
        this.prefix = "";
    }

    /**
     * Creates a logger whose messages are prefixed with the connection id and the cluster name.
     *
     * @param clazz the class that logs
     * @param id the connection id
     * @param clusterName the cluster name; "unknown" is logged when it is empty
     */
    CloudHsmLogger(final Class<?> clazz, final long id, final Optional<String> clusterName) {
        this.logger = Logger.getLogger(clazz.getName());
        // For id 7 and an empty cluster name the prefix is "[connection 7, cluster unknown] ". The
        // trailing space separates it from the message.
        this.prefix = "[connection " + id + ", cluster " + clusterName.orElse("unknown") + "] ";
    }

    /**
     * Logs a message at level FINEST.
     *
     * @param message the message
     */
    void trace(final String message) {
        // The prefix is joined before the level check, so the string is built even when FINEST is
        // disabled.
        logger.log(Level.FINEST, prefix + message);
    }

    /**
     * Logs a message at level FINE.
     *
     * @param message the message
     */
    void debug(final String message) {
        logger.log(Level.FINE, prefix + message);
    }

    /**
     * Logs a message at level INFO.
     *
     * @param message the message
     */
    void info(final String message) {
        logger.log(Level.INFO, prefix + message);
    }

    /**
     * Logs an exception's message and the exception itself at level INFO.
     *
     * @param e the exception
     */
    void info(final Exception e) {
        // An exception without a message logs the text "null" after the prefix; the stack trace
        // still goes with the record.
        logger.log(Level.INFO, prefix + e.getMessage(), e);
    }

    /**
     * Logs a message at level WARNING.
     *
     * @param message the message
     */
    void warn(final String message) {
        logger.log(Level.WARNING, prefix + message);
    }

    /**
     * Logs an exception's message and the exception itself at level WARNING.
     *
     * @param e the exception
     */
    void warn(final Exception e) {
        logger.log(Level.WARNING, prefix + e.getMessage(), e);
    }

    /**
     * Logs a message at level SEVERE.
     *
     * @param message the message
     */
    void error(final String message) {
        logger.log(Level.SEVERE, prefix + message);
    }
}
