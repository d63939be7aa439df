package com.amazonaws.cloudhsm.jce.provider;

/**
 * Cipher modes. {@link #toString()} gives the name used in a transformation string.
 */
enum Mode {
    /** Electronic codebook mode. */
    ECB("ECB");

    /** The name used in a transformation string. */
    private final String name;

    /**
     * @param name the name used in a transformation string
     */
    Mode(final String name) {
        this.name = name;
    }

    /**
     * @return the name used in a transformation string
     */
    @Override
    public String toString() {
        // The name is used verbatim in transformation strings, so its spelling and case must not
        // change.
        return name;
    }
}
