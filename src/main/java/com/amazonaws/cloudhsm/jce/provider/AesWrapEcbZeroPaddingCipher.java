package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CloudHsmCipher;
import com.amazonaws.cloudhsm.jce.jni.UnwrapKeyBuilder;
import com.amazonaws.cloudhsm.jce.jni.exception.AesWrapInvalidParameterException;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyType;
import com.amazonaws.cloudhsm.jce.provider.attributes.ObjectClassType;

import java.security.InvalidAlgorithmParameterException;
import java.util.Optional;

/**
 * This class represents the implementation of the AesWrap cipher algorithm with a {@code ZeroPadding} scheme,
 * the cipher construction called from CloudHSM Client JCE Security Provider. Its existence
 * allows the CloudHSM client JCE Security Provider for exposing the implementation of AESWrap algorithm using
 * ECB mode and ZeroPadding scheme.
 *
 * The implementation of this class gives capabilities to wrap and unwrap a symmetric/asymmetric key.
 *
 *
 */
public class AesWrapEcbZeroPaddingCipher extends AesWrapEcbPaddingCipher {
    /**
     * Only constructs.
     * The base class handles the work
     *
     * @throws IllegalStateException
     */

    public AesWrapEcbZeroPaddingCipher(CloudHsmProvider provider) throws IllegalStateException {
        // Fixes the padding to ZeroPadding; wrap and unwrap setup are the only work this class
        // adds.
        super(Padding.ZERO_PADDING, provider);
    }


    /**
     * Returns a session specific {@link CloudHsmCipher} instance,
     * that references a {@code AesWrap/ECB/ZeroPadding} cipher instance in wrap mode on the HSM.
     *
     * @return see short description above
     *
     */
    @Override
    Optional<CloudHsmCipher> initWrapInstance() throws InvalidAlgorithmParameterException{
        CloudHsmCipher instance = null;
        try {
            // A null IV is passed through to the session call when none was supplied.
            instance = getSession().aesWrapZeroPadding(getIv().orElse(null));
        } catch (AesWrapInvalidParameterException e) {
            // This exception type passes through as is; any other exception is converted by
            // ErrorHandling.
            throw e;
        } catch (Exception e) {
            throw ErrorHandling.asCloudhsmException(e);
        }
        // A null from the session gives an empty Optional, so the caller does not replace the
        // stored IV.
        return Optional.ofNullable(instance);
    }

    /**
     * Returns a session specific {@link CloudHsmCipher} instance,
     * that references a {@code AesWrap/ECB/ZeroPadding} cipher instance in unwrap mode on the HSM.
     *
     * @return see short description above
     *
     */
    @Override
    Optional<CloudHsmCipher> initUnwrapInstance() throws InvalidAlgorithmParameterException{
        CloudHsmCipher instance = null;
        try {
            // Same IV and error handling as the wrap path, but this opens the ZeroPadding unwrap
            // instance.
            instance = getSession().aesWrapZeroPaddingUnwrapInit(getIv().orElse(null));
        } catch (AesWrapInvalidParameterException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorHandling.asCloudhsmException(e);
        }
        return Optional.ofNullable(instance);
    }

    @Override
    protected UnwrapKeyBuilder getUnwrapKeyBuilder(KeyType keyType, ObjectClassType objectClassType) throws Exception {
        // The unwrapped key is built through the ZeroPadding builder for the requested key type
        // and object class.
        return getSession().aesWrapZeroPaddingUnwrapBuilder(keyType, objectClassType);
    }
}
