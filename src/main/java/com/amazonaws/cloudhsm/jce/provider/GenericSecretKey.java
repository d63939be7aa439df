package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CoreKey;

import javax.crypto.SecretKey;

/**
 * A generic secret key held in the HSM.
 */
class GenericSecretKey extends CloudHsmKey implements SecretKey {

    /**
     * Wraps a key handle from the HSM.
     *
     * @param coreKey the native key handle
     * @param provider the provider that owns the key
     * @throws IllegalStateException if the provider is null
     */
    GenericSecretKey(final CoreKey coreKey, final CloudHsmProvider provider) throws IllegalStateException {
        // The constructor has no check of its own, so an IllegalStateException can only come from
        // the superclass constructor.
        super(coreKey, Algorithm.GENERIC_SECRET, provider);
    }
}
