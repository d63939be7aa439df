package com.amazonaws.cloudhsm.jce.provider;

/**
 * Access to system properties and environment variables, kept behind an instance so that
 * callers can be given another source.
 */
class SystemWrapper {
    /**
     * @param name the property name
     * @return the system property of that name, or null if it is not set
     */
    String getProperty(final String name) {
        // System.getProperty throws NullPointerException for a null name and
        // IllegalArgumentException for an empty one.
        return System.getProperty(name);
    }

    /**
     * @param name the variable name
     * @return the environment variable of that name, or null if it is not set
     */
    String getenv(final String name) {
        // System.getenv throws NullPointerException for a null name.
        return System.getenv(name);
    }
}
