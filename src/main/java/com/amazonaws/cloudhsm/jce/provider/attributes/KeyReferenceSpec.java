package com.amazonaws.cloudhsm.jce.provider.attributes;

import java.security.spec.KeySpec;

/**
 * Finds a key by its reference (handle) on the HSM.
 */
public final class KeyReferenceSpec implements KeySpec {
    /** The key reference. */
    private final long keyReference;

    /**
     * Creates the spec.
     *
     * @param keyReference the key reference
     */
    public KeyReferenceSpec(long keyReference) {
        // No range check is made: any long, negative ones included, is kept exactly as given.
        this.keyReference = keyReference;
    }

    /**
     * Returns the key reference.
     *
     * @return the key reference
     */
    public long getKeyReferenceValue() {
        return keyReference;
    }
}
