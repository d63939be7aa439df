/*
 * Maps the three ML-DSA variants to the ints 0, 1 and 2 used by native calls. getValue gives the
 * int and fromInt turns it back into a constant.
 */
package com.amazonaws.cloudhsm.jce.jni;

/**
 *  This enum holds the possible values of ML-DSA algorithms
 */

public enum MldsaAlgorithm {
    MlDsa44(0),
    MlDsa65(1),
    MlDsa87(2)
    ;

    private final int value;

    MldsaAlgorithm(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /*package*/ static MldsaAlgorithm fromInt(int x) {
        switch(x) {
        case 0:
            return MlDsa44;
        case 1:
            return MlDsa65;
        case 2:
            return MlDsa87;
        default:
            // Any int outside 0–2 raises Error, not Exception, so a catch of Exception will not
            // intercept it.
            throw new Error("Invalid value for enum MldsaAlgorithm: " + x);
        }
    }
}
