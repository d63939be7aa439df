package com.amazonaws.cloudhsm.jce.provider;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Key algorithms known to the provider. {@link #toString()} gives the JCA name of the algorithm.
 */
enum Algorithm {
    /** AES secret keys. */
    AES("AES"),
    /** Triple DES secret keys. */
    DES_EDE("DESede"),
    /** Elliptic curve keys. */
    EC("EC"),
    /** EdDSA keys. */
    EdDSA("EdDSA"),
    /** Generic secret keys. */
    GENERIC_SECRET("GenericSecret"),
    /** HMAC keys for SHA-1. */
    HMAC_SHA1("HmacSHA1"),
    /** HMAC keys for SHA-224. */
    HMAC_SHA224("HmacSHA224"),
    /** HMAC keys for SHA-256. */
    HMAC_SHA256("HmacSHA256"),
    /** HMAC keys for SHA-384. */
    HMAC_SHA384("HmacSHA384"),
    /** HMAC keys for SHA-512. */
    HMAC_SHA512("HmacSHA512"),
    /** ML-DSA keys. */
    MLDSA("ML-DSA"),
    /** RSA keys. */
    RSA("RSA");

    /** The JCA name of the algorithm. */
    private final String jcaName;

    /**
     * @param jcaName the JCA name of the algorithm
     */
    Algorithm(final String jcaName) {
        // Each JCA name must stay distinct even ignoring case, because fromString returns the
        // first match.
        this.jcaName = jcaName;
    }

    /**
     * Finds the algorithm with the given JCA name, ignoring case.
     *
     * @param name the JCA name
     * @return the matching algorithm
     * @throws IllegalArgumentException if no algorithm has that name
     */
    static Algorithm fromString(final String name) {
        // The loop runs in declaration order and returns the first match.
        for (final Algorithm algorithm : values()) {
            // The match ignores case, so "hmacsha256" and "HMACSHA256" both give HMAC_SHA256. A
            // null name never matches, because equalsIgnoreCase(null) is false, so null ends in
            // the exception below.
            if (algorithm.jcaName.equalsIgnoreCase(name)) {
                return algorithm;
            }
        }
        // Arrays.toString uses toString(), so the message lists JCA names such as "[AES, DESede,
        // EC, ...]" followed by the rejected name.
        throw new IllegalArgumentException(MessageFormat.format(ErrorMessages.KEY_ALGORITHM_VALUE_INVALID.getMessage(),
                Arrays.toString(values()), name));
    }

    /**
     * @return the JCA name of the algorithm
     */
    @Override
    public String toString() {
        // This gives "DESede", not "DES_EDE". The constant name is still available through name().
        return jcaName;
    }
}
