/*
 * Presents an HSM-held ML-DSA key handle as a JCA public key, asking a provider session for its
 * DER public-key encoding on each getEncoded call.
 */
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CoreKey;
import com.amazonaws.cloudhsm.jce.jni.Session;

import java.security.PublicKey;

class CloudHsmMldsaPublicKey extends CloudHsmKey implements PublicKey {

    final CloudHsmLogger logger = new CloudHsmLogger(this.getClass());

    CloudHsmMldsaPublicKey(final CoreKey coreKey, final CloudHsmProvider provider) {
        super(coreKey, Algorithm.MLDSA, provider);
    }

    @Override
    public byte[] getEncoded() {
        logger.trace("getEncoded called");

        // A session is fetched from the provider per call rather than stored in the key.
        final Session session = getProvider().getSession();
        try {
            // This will return the SubjectPublicKeyInfo encoding
            return session.mldsaToPublicKeyDer(this.getCoreKey());
        } catch (final Exception ex) {
            // Failures are logged and reported as null, because getEncoded declares no checked
            // exceptions.
            logger.info(ex);
            return null;
        }
    }

    @Override
    public String getFormat() {
        return "X.509";
    }
}
