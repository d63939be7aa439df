package com.amazonaws.cloudhsm.jce.jni;

/**
 * Digest mechanisms, passed to native code by their int value.
 */
public enum DigestMechanism {
    /** SHA-1. */
    SHA1(0),
    /** SHA-224. */
    SHA224(1),
    /** SHA-256. */
    SHA256(2),
    /** SHA-384. */
    SHA384(3),
    /** SHA-512. */
    SHA512(4)
    ;

    /** The value passed to native code. */
    private final int value;

    /** Creates a constant with the given native value. */
    DigestMechanism(int value) {
        this.value = value;
    }

    /** Returns the value passed to native code. */
    public final int getValue() {
        return value;
    }

    /** Returns the constant with the given native value; an unknown value throws an Error. */
    /*package*/ static DigestMechanism fromInt(int x) {
        // The cases must stay in step with the constructor values, since native code sees only the
        // int.
        switch(x) {
        case 0:
            return SHA1;
        case 1:
            return SHA224;
        case 2:
            return SHA256;
        case 3:
            return SHA384;
        case 4:
            return SHA512;
        default:
            // Thrown as an Error, so handlers for Exception do not catch an unknown value.
            throw new Error("Invalid value for enum DigestMechanism: " + x);
        }
    }
}
