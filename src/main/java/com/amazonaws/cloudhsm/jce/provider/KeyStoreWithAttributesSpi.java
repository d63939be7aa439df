package com.amazonaws.cloudhsm.jce.provider;

import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

/**
 * Base class for KeyStore implementation that supports key attributes.
 */
abstract class KeyStoreWithAttributesSpi extends KeyStoreSpi {
    private final CloudHsmProvider provider;

    /**
     * Fails fast on a null provider so getProvider() never returns null; subclasses call it for
     * sessions and key checks.
     */
    protected KeyStoreWithAttributesSpi(CloudHsmProvider provider)
        throws IllegalStateException {
        if (provider == null) {
            throw new IllegalStateException(ErrorMessages.PROVIDER_NOT_INITIALIZED.getMessage());
        }

        this.provider = provider;
    }

    /**
     * Subclasses use this provider to obtain sessions and to check that keys belong to the same
     * provider.
     */
    protected CloudHsmProvider getProvider() {
        return provider;
    }

    /**
     * Retrieves the key described by the given KeySpec.
     *
     * @param keySpec KeySpec identifying the key
     * @return the matching key
     * @throws InvalidKeySpecException if the keySpec is not supported
     */
    public abstract Key engineGetKey(KeySpec keySpec)
        throws InvalidKeySpecException;

    /**
     * Retrieves all keys described by the given KeySpec.
     *
     * @param keySpec KeySpec identifying the keys
     * @return the matching keys
     * @throws InvalidKeySpecException if the keySpec is not supported
     */
    public abstract List<Key> engineGetKeys(KeySpec keySpec)
        throws InvalidKeySpecException;
}
