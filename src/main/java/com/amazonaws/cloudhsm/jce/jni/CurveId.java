package com.amazonaws.cloudhsm.jce.jni;

/**
 * Named EC curves, passed to native code by their int value.
 */
public enum CurveId {
    /** NIST P-256. */
    SECP256R1(0),
    /** NIST P-384. */
    SECP384R1(1),
    /** NIST P-521. */
    SECP521R1(2)
    ;

    /** The value passed to native code. */
    private final int value;

    /** Creates a constant with the given native value. */
    CurveId(int value) {
        this.value = value;
    }

    /** Returns the value passed to native code. */
    public final int getValue() {
        return value;
    }

    /** Returns the constant with the given native value; an unknown value throws an Error. */
    /*package*/ static CurveId fromInt(int x) {
        // Each case must match the value its constant passes to the constructor, since native code
        // sees only the int; a constant added without a case here cannot be read back.
        switch(x) {
        case 0:
            return SECP256R1;
        case 1:
            return SECP384R1;
        case 2:
            return SECP521R1;
        default:
            // An Error is not caught by handlers written for Exception.
            throw new Error("Invalid value for enum CurveId: " + x);
        }
    }
}
