package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CoreKey;
import com.amazonaws.cloudhsm.jce.jni.Session;
import com.amazonaws.cloudhsm.jce.jni.SymmetricKeyBuilder;

import javax.crypto.SecretKey;

/**
 * An AES key generator; the key is generated in the HSM.
 */
public class AesKeyGenerator extends CloudHsmKeyGeneratorBase {
    /** Key size in bits used when the generator is initialized without one. */
    private static final int DEFAULT_KEY_SIZE = 256;

    /**
     * Keys created by this generator are tied to the provider passed here.
     */
    public AesKeyGenerator(final CloudHsmProvider provider) throws IllegalStateException {
        super(provider);
    }

    @Override
    SymmetricKeyBuilder createBuilder(final Session session) throws Exception {
        // Each call obtains a new builder from the given session.
        return session.createAesKeyBuilder();
    }

    @Override
    SecretKey createKeyInstance(final CoreKey coreKey) throws Exception {
        // The new key is tied to the same provider as the generator.
        return new AesKey(coreKey, getProvider());
    }

    @Override
    int getDefaultKeySize() {
        // This size is used when no size is given: 256 bits, which is 32 bytes.
        return DEFAULT_KEY_SIZE;
    }
}
