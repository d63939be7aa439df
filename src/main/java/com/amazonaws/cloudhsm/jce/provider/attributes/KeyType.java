package com.amazonaws.cloudhsm.jce.provider.attributes;

/**
 * Key types a CloudHSM key can have, stored under {@link KeyAttribute#KEY_TYPE}.
 */
public enum KeyType {
    /** AES secret key. */
    AES,

    /** Triple DES secret key. */
    DESEDE,

    /** Elliptic curve key. */
    EC,

    /** Generic secret key, such as an HMAC key. */
    GENERIC_SECRET,

    /** ML-DSA key. */
    MLDSA,

    /** RSA key. */
    RSA
}
