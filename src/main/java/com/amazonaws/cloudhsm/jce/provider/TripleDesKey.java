package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CoreKey;

import javax.crypto.SecretKey;

/**
 * A Triple DES (DESede) secret key held in the HSM.
 */
class TripleDesKey extends CloudHsmKey implements SecretKey {

    /**
     * Wraps a key handle from the HSM.
     *
     * @param coreKey the native key handle
     * @param provider the provider that owns the key
     * @throws IllegalStateException if the provider is null
     */
    TripleDesKey(final CoreKey coreKey, final CloudHsmProvider provider) throws IllegalStateException {
        // The algorithm is always DES_EDE here; this constructor makes no check of its own on
        // coreKey or provider.
        super(coreKey, Algorithm.DES_EDE, provider);
    }
}
