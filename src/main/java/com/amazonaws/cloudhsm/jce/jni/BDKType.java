package com.amazonaws.cloudhsm.jce.jni;

/**
 * Types of DUKPT base derivation key, passed to native code by their int value.
 */
public enum BDKType {
    /** Triple DES base derivation key. */
    DES3(0),
    /** AES base derivation key. */
    AES(1)
    ;

    /** The value passed to native code. */
    private final int value;

    /** Creates a constant with the given native value. */
    BDKType(int value) {
        this.value = value;
    }

    /** Returns the value passed to native code. */
    public final int getValue() {
        return value;
    }

    /** Returns the constant with the given native value; an unknown value throws an Error. */
    /*package*/ static BDKType fromInt(int x) {
        // These cases must stay in step with the constructor values. A constant added without a
        // case here throws when read back.
        switch(x) {
        case 0:
            return DES3;
        case 1:
            return AES;
        default:
            // An Error, not an Exception, so catch (Exception) blocks do not stop it.
            throw new Error("Invalid value for enum BDKType: " + x);
        }
    }
}
