package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CloudHsmCipher;
import com.amazonaws.cloudhsm.jce.jni.UnwrapKeyBuilder;
import com.amazonaws.cloudhsm.jce.jni.exception.AesWrapInvalidParameterException;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyType;
import com.amazonaws.cloudhsm.jce.provider.attributes.ObjectClassType;

import java.security.InvalidAlgorithmParameterException;
import java.util.Optional;

/**
 * AesWrap in ECB mode with PKCS5Padding; the base class does the mode and parameter handling.
 */
public class AesWrapEcbPkcs5PaddingCipher extends AesWrapEcbPaddingCipher {

    public AesWrapEcbPkcs5PaddingCipher(CloudHsmProvider provider) throws IllegalStateException {
        // Fixes the padding to PKCS5Padding for every instance of this class.
        super(Padding.PKCS5_PADDING, provider);
    }

    /**
     * Returns a session specific {@link CloudHsmCipher} instance,
     * that references a {@code AesWrap/ECB/PKCS5Padding} cipher instance in wrap mode on the HSM.
     *
     * @return see short description above
     *
     */
    @Override
    Optional<CloudHsmCipher> initWrapInstance() throws InvalidAlgorithmParameterException{
        CloudHsmCipher instance = null;

        try {
            // A null IV is passed through to the session call when no IV was set.
            instance = getSession().aesWrapPkcs5Padding(getIv().orElse(null));
        } catch (AesWrapInvalidParameterException e) {
            // AesWrapInvalidParameterException is rethrown unchanged; every other failure is
            // converted by ErrorHandling.
            throw e;
        } catch (Exception e) {
            throw ErrorHandling.asCloudhsmException(e);
        }
        // A null result from the session gives an empty Optional, and initCipherInstance then
        // keeps the stored IV.
        return Optional.ofNullable(instance);
    }

    /**
     * Returns a session specific {@link CloudHsmCipher} instance,
     * that references a {@code AesWrap/ECB/PKCS5Padding} cipher instance in unwrap mode on the HSM.
     *
     * @return see short description above
     *
     */

    @Override
    Optional<CloudHsmCipher> initUnwrapInstance() throws InvalidAlgorithmParameterException{
        CloudHsmCipher instance = null;
        try {
            // Same IV handling as the wrap path, but this creates the unwrap instance.
            instance = getSession().aesWrapPkcs5PaddingUnwrapInit(getIv().orElse(null));
        } catch (AesWrapInvalidParameterException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorHandling.asCloudhsmException(e);
        }
        return Optional.ofNullable(instance);
    }

    @Override
    protected UnwrapKeyBuilder getUnwrapKeyBuilder(KeyType keyType, ObjectClassType objectClassType) throws Exception {
        // Builds the unwrapped key with the given key type and object class using PKCS5Padding.
        return getSession().aesWrapPkcs5PaddingUnwrapBuilder(keyType, objectClassType);
    }

}
