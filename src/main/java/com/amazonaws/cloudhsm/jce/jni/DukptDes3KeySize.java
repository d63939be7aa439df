package com.amazonaws.cloudhsm.jce.jni;

/**
 * Sizes of DUKPT triple DES keys, passed to native code by their int value.
 */
public enum DukptDes3KeySize {
    /** Double-length (two-key) triple DES. */
    DOUBLE_LENGTH(0),
    /** Triple-length (three-key) triple DES. */
    TRIPLE_LENGTH(1)
    ;

    /** The value passed to native code. */
    private final int value;

    /** Creates a constant with the given native value. */
    DukptDes3KeySize(int value) {
        this.value = value;
    }

    /** Returns the value passed to native code. */
    public final int getValue() {
        return value;
    }

    /** Returns the constant with the given native value; an unknown value throws an Error. */
    /*package*/ static DukptDes3KeySize fromInt(int x) {
        // The cases must stay in step with the constructor values, since native code sees only the
        // int.
        switch(x) {
        case 0:
            return DOUBLE_LENGTH;
        case 1:
            return TRIPLE_LENGTH;
        default:
            // Thrown as an Error, so handlers for Exception do not catch an unknown value.
            throw new Error("Invalid value for enum DukptDes3KeySize: " + x);
        }
    }
}
