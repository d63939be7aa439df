package com.amazonaws.cloudhsm.jce.provider;

/**
 * Cipher paddings. {@link #toString()} gives the name used in a transformation string.
 */
enum Padding {
    /** PKCS #5 padding. */
    PKCS5_PADDING("PKCS5Padding"),
    /** Zero padding. */
    ZERO_PADDING("ZeroPadding");

    /** The name used in a transformation string. */
    private final String name;

    /**
     * @param name the name used in a transformation string
     */
    Padding(final String name) {
        this.name = name;
    }

    /**
     * @return the name used in a transformation string
     */
    @Override
    public String toString() {
        // The returned string is matched inside transformation strings, so "PKCS5Padding" and
        // "ZeroPadding" must keep this exact case.
        return name;
    }
}
