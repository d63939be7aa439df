package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CloudHsmCipher;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMap;
import com.amazonaws.cloudhsm.jce.provider.spec.IvUnwrapKeySpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashSet;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class represents the base implementation of the AesWrap cipher algorithm without a specific padding,
 * the cipher construction called from CloudHSM Client JCE Security Provider. Extending this class
 * allows CloudHSM client JCE Security Provider for exposing the implementation of
 * different paddings (like ZeroPadding, PKCS5Padding) for AESWrap algorithm. It currently supports ECB mode
 *
 * The implementation of this class gives capabilities to wrap and unwrap a symmetric/asymmetric key using above modes and padding options
 *
 */
abstract class AesWrapEcbPaddingCipher extends CloudHsmCipherBase {

    /**
     * Constructor accepting a padding and a provider
     * @param padding
     * @param provider
     * @throws IllegalStateException
     */
    public AesWrapEcbPaddingCipher( Padding padding, CloudHsmProvider provider) throws IllegalStateException {
        // The mode is fixed to ECB here, so subclasses choose only the padding.
        super(Mode.ECB, padding, provider);
    }

    /**
     * Only ECB is accepted as a mode string for this cipher family.
     */
    private static final HashSet<String> SUPPORTED_MODES = Stream.of(
            Mode.ECB.toString()
    ).collect(Collectors.toCollection(HashSet::new));

    /**
     * Both paddings are listed here although each subclass fixes one of them in its constructor.
     */
    private static final HashSet<String> SUPPORTED_PADDINGS = Stream.of(
            Padding.ZERO_PADDING.toString(),
            Padding.PKCS5_PADDING.toString()
    ).collect(Collectors.toCollection(HashSet::new));

    /**
     * Only key wrapping and unwrapping are accepted; ENCRYPT_MODE and DECRYPT_MODE are not in the
     * set.
     */
    private static final HashSet<Integer> SUPPORTED_OPMODES = Stream.of(
            Cipher.WRAP_MODE,
            Cipher.UNWRAP_MODE
    ).collect(Collectors.toCollection(HashSet::new)) ;


    @Override
    HashSet<String> getSupportedModes() {
        // A clone is returned so a caller that edits the set cannot change the shared static set.
        return (HashSet<String>) SUPPORTED_MODES.clone();
    }

    @Override
    HashSet<String> getSupportedPaddings() {
        return (HashSet<String>) SUPPORTED_PADDINGS.clone();
    }

    @Override
    HashSet<Integer> getSupportedOpModes() {
        return (HashSet<Integer>) SUPPORTED_OPMODES.clone();
    }


    /**
     * Initializes class field {@code IvParameterSpec iv} with value extracted from {@code AlgorithmParameterSpec params} parameter.
     * In addition, in unwrap mode, initializes class field {@code KeyAttributesMap keyAttributes} with value extracted from
     * the {@code AlgorithmParameterSpec params} parameter.
     *
     * @param mayBeSpec
     * @throws InvalidAlgorithmParameterException if the spec type is not supported
     */
    @Override
    protected void initAlgorithmParamSpecOrCreateDefault(Optional<AlgorithmParameterSpec> mayBeSpec)
            throws InvalidAlgorithmParameterException {
        // An absent spec becomes null, which matches none of the branches below and leaves the IV
        // and key attributes unset.
        AlgorithmParameterSpec spec = mayBeSpec.orElse(null);

        // in unwrap mode, specs may also carry the attributes of the unwrapped key
        if ((spec instanceof IvUnwrapKeySpec) && (this.opMode == Cipher.UNWRAP_MODE)) {
            //Set the IV
            setIv(((IvUnwrapKeySpec) spec).getIvParameterSpec().getIV());
            // An IvUnwrapKeySpec sets both the IV and the attributes the unwrapped key will get.
            setKeyAttributes(((IvUnwrapKeySpec) spec).getKeySpec());
        } else if ((spec instanceof KeyAttributesMap) && (this.opMode == Cipher.UNWRAP_MODE)) {
            // A bare KeyAttributesMap is accepted only when unwrapping; in wrap mode it falls
            // through to the exception below.
            setKeyAttributes(((KeyAttributesMap) spec));
        } else if (spec instanceof IvParameterSpec) {
            // An IvParameterSpec is accepted in either mode, but an IvUnwrapKeySpec in wrap mode
            // is rejected below unless it is itself an IvParameterSpec.
            setIv(((IvParameterSpec) spec).getIV());
        } else if (spec != null) {
            // Any other non-null spec type is rejected rather than ignored.
            throw new InvalidAlgorithmParameterException(ErrorMessages.PARAMETER_SPEC_NOT_SUPPORTED.getMessage());
        }
    }

    /**
     * Calls either {@link #initWrapInstance()} or {@link #initUnwrapInstance()} according to {@link #opMode}.
     *
     * @return a {@link CloudHsmCipher} instance whose session handle references
     *         a CloudHSM unwrapping or wrapping cipher instance
     *         result of calling either {@link #initWrapInstance()} or {@link #initUnwrapInstance()}
     * @throws InvalidAlgorithmParameterException
     */
    @Override
    Optional<CloudHsmCipher> initCipherInstance() throws InvalidAlgorithmParameterException{
        Optional<CloudHsmCipher> instance;

        if (this.opMode == Cipher.WRAP_MODE) {
            instance = initWrapInstance();
        }else if (this.opMode == Cipher.UNWRAP_MODE) {
            instance = initUnwrapInstance();
        } else {
            // This is reached only if opMode is outside SUPPORTED_OPMODES.
            throw new InvalidAlgorithmParameterException(ErrorMessages.CIPHER_OP_MODE_NOT_SUPPORTED.getMessage());
        }

        // keep the IV the cipher instance uses
        instance.ifPresent(i -> this.setIv(i.cloneIv().orElse(null)));

        // The instance's IV replaces the stored one, and an instance without an IV clears it to
        // null.
        return instance;
    }

    /**
     * A helper method to initialize an AESWrap wrap mode cipher
     * @return the session-specific cipher instance object
     */
    abstract Optional<CloudHsmCipher> initWrapInstance() throws InvalidAlgorithmParameterException;

    /**
     * A helper method to initialize an AESWrap unwrap mode cipher
     * @return the session-specific cipher instance object
     */
    abstract Optional<CloudHsmCipher> initUnwrapInstance() throws InvalidAlgorithmParameterException;

}
