/*
 * Represents an HSM-held ML-DSA private key that exposes no encoding: getEncoded and getFormat
 * both return null, leaving the key reachable only through its core handle.
 */
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CoreKey;

import java.security.PrivateKey;

class CloudHsmMldsaPrivateKey extends CloudHsmKey implements PrivateKey {
    final CloudHsmLogger logger = new CloudHsmLogger(this.getClass());

    CloudHsmMldsaPrivateKey(final CoreKey coreKey, final CloudHsmProvider provider) {
        super(coreKey, Algorithm.MLDSA, provider);
    }

    @Override
    public byte[] getEncoded() {
        logger.trace("getEncoded called");
        logger.debug("getEncoded not supported for this key");
        return null;
    }

    @Override
    public String getFormat() {
        return null;
    }
}
