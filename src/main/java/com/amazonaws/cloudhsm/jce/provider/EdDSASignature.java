/*
 * Declares the EdDSA Signature services on top of the shared signature base. Subclasses must
 * supply the HSM sign and verify contexts themselves. Ed25519 does this by asking the current
 * session for pure EdDSA sign or verify operations bound to the core key of the initialized key.
 */
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CloudHsmSignature;
import com.amazonaws.cloudhsm.jce.jni.CloudHsmVerify;

import java.util.Optional;

/**
 * Base class for EdDSA signature implementations.
 * @see CloudHsmSignatureBase
 */
public abstract class EdDSASignature extends CloudHsmSignatureBase {
    protected EdDSASignature(CloudHsmProvider provider) throws IllegalStateException {
        super(provider);
    }

    // Disallow default initSignatureInstance() & initVerifyInstance() implementations; force EdDSA implementation instead.
    @Override
    abstract Optional<CloudHsmSignature> initSignatureInstance();

    @Override
    abstract Optional<CloudHsmVerify> initVerifyInstance();

    /**
     * "Public" {@link java.security.Signature} implementation for Ed25519 (pure EdDSA, no pre-hash).
     */
    public static final class Ed25519 extends EdDSASignature {
        public Ed25519(CloudHsmProvider provider) throws IllegalStateException {
            super(provider);
        }

        @Override
        Optional<CloudHsmSignature> initSignatureInstance() {
            try {
                // The session and key come from the base class's state. Any failure, checked or
                // not, is converted by ErrorHandling.asCloudhsmException, so a normal return
                // always carries a present Optional.
                return Optional.of(getSession().eddsaSign(getCloudHsmKey().getCoreKey()));
            } catch (Exception ex) {
                throw ErrorHandling.asCloudhsmException(ex);
            }
        }

        @Override
        Optional<CloudHsmVerify> initVerifyInstance() {
            try {
                // Mirrors the signing path, but builds a verify context from the same key's core
                // key.
                return Optional.of(getSession().eddsaVerify(getCloudHsmKey().getCoreKey()));
            } catch (Exception ex) {
                throw ErrorHandling.asCloudhsmException(ex);
            }
        }
    }
}
