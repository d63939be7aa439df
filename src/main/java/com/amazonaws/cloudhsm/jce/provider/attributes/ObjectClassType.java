package com.amazonaws.cloudhsm.jce.provider.attributes;

/**
 * Object classes of a CloudHSM key, stored under {@link KeyAttribute#OBJECT_CLASS}.
 */
public enum ObjectClassType {
    /** Private key of a key pair. */
    PRIVATE_KEY,

    /** Public key of a key pair. */
    PUBLIC_KEY,

    /** Secret (symmetric) key. */
    SECRET_KEY
}
