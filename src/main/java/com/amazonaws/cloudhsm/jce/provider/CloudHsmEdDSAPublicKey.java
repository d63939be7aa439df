/*
 * Presents an HSM-held EdDSA key handle as a JCA public key, asking the provider session for its
 * X.509 encoding on every getEncoded call.
 */
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CoreKey;
import com.amazonaws.cloudhsm.jce.jni.Session;

import java.security.PublicKey;

class CloudHsmEdDSAPublicKey extends CloudHsmEdDSAKey implements PublicKey {

    CloudHsmEdDSAPublicKey(final CoreKey coreKey, final CloudHsmProvider provider) throws IllegalStateException {
        super(coreKey, provider);
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        final Session session = getProvider().getSession();
        try {
            return session.getEncodedOfEd25519Point(this.getCoreKey());
        } catch (final Exception ex) {
            // Any failure from the session is logged and turned into null, because getEncoded
            // declares no checked exceptions.
            logger.info(ex);
            return null;
        }
    }
}
