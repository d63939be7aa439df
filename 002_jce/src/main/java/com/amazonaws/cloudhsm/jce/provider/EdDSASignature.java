package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CloudHsmSignature;
import com.amazonaws.cloudhsm.jce.jni.CloudHsmVerify;

import java.util.Optional;

/**
 * Base class for EdDSA signature implementations.
 * @see CloudHsmSignatureBase
 */
public abstract class EdDSASignature extends CloudHsmSignatureBase {
    /**
     * Construction may throw IllegalStateException from the base class.
     */
    protected EdDSASignature(CloudHsmProvider provider) throws IllegalStateException {
        super(provider);
    }

    // Disallow default initSignatureInstance() & initVerifyInstance() implementations; force EdDSA implementation instead.
    @Override
    abstract Optional<CloudHsmSignature> initSignatureInstance();

    /**
     * Subclasses must supply their own verify instance, just as for signing.
     */
    @Override
    abstract Optional<CloudHsmVerify> initVerifyInstance();
}
