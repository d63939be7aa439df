package com.amazonaws.cloudhsm.jce.provider;

/**
 * Components of an RSA key. {@link #toString()} gives the readable name used in error messages.
 */
enum RsaPart {
    /** The modulus n. */
    MODULUS("modulus"),
    /** The public exponent e. */
    PUBLIC_EXPONENT("public exponent"),
    /** The private exponent d. */
    PRIVATE_EXPONENT("private exponent"),
    /** The prime p. */
    PRIME_P("prime P"),
    /** The prime q. */
    PRIME_Q("prime Q"),
    /** The exponent d mod (p - 1). */
    PRIME_EXPONENT_P("prime exponent P"),
    /** The exponent d mod (q - 1). */
    PRIME_EXPONENT_Q("prime exponent Q"),
    /** The CRT coefficient q^-1 mod p. */
    CRT_COEFFICIENT("CRT coefficient");

    /** The readable name of the component. */
    private final String text;

    /**
     * @param text the readable name of the component
     */
    RsaPart(final String text) {
        this.text = text;
    }

    /**
     * @return the readable name of the component
     */
    @Override
    public String toString() {
        // Error messages get the readable text, such as "prime P", rather than the constant name
        // PRIME_P.
        return text;
    }
}
