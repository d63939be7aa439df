package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CoreKey;

import java.security.PrivateKey;

/**
 * The private half of an EC key pair held in the HSM.
 */
class CloudHsmEcPrivateKey extends CloudHsmKey implements PrivateKey {

    /**
     * Wraps a key handle from the HSM.
     *
     * @param coreKey the native key handle
     * @param provider the provider that owns the key
     * @throws IllegalStateException if the provider is null
     */
    CloudHsmEcPrivateKey(final CoreKey coreKey, final CloudHsmProvider provider) throws IllegalStateException {
        // The algorithm is always EC for this class; only the handle and provider vary.
        super(coreKey, Algorithm.EC, provider);
    }
}
