package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CloudHsmSignature;
import com.amazonaws.cloudhsm.jce.jni.CloudHsmVerify;
import com.amazonaws.cloudhsm.jce.jni.DigestMechanism;
import com.amazonaws.cloudhsm.jce.jni.JniUtility;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.text.MessageFormat;
import java.util.Optional;

/**
 * Implementation of RSASSA-PSS Signature algorithm
 */
public class RsaPssSignature extends CloudHsmSignatureBase {

    /**
     * Both stay empty until set by the digest-specific constructor or by engineSetParameter; no
     * HSM instance is created while either is absent.
     */
    private Optional<Integer> saltLen;
    private Optional<DigestMechanism> digestMechanism;
    private static final int DEFAULT_TRAILER_FIELD = PSSParameterSpec.TRAILER_FIELD_BC;
    private static final String MGF1 = "MGF1";

    public RsaPssSignature(final CloudHsmProvider provider) {
        super(provider);
        saltLen = Optional.empty();
        digestMechanism = Optional.empty();
    }

    public RsaPssSignature(final DigestMechanism digestMechanism, final CloudHsmProvider provider) {
        super(provider);
        // A fixed-digest instance defaults the salt length to the digest length, e.g. 32 bytes for
        // SHA-256, so it can sign without explicit parameters.
        saltLen = Optional.of(JniUtility.digestLength(digestMechanism));
        this.digestMechanism = Optional.of(digestMechanism);
    }


    @Override
    protected void setKey(final Key key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(ErrorMessages.SIGNATURE_KEY_REQUIRED_FOR_THIS_OPERATION.getMessage());
        }

        if (key instanceof CloudHsmKey) {
            KeyUtil.validateKeyProvider((CloudHsmKey) key, getProvider());
            this.key = Optional.of((CloudHsmKey) key);
            // The key may arrive before or after the PSS parameters; whichever comes last triggers
            // instance creation.
            tryValidateParameters();
        } else {
            throw new InvalidKeyException(ErrorMessages.SIGNATURE_NON_CLOUDHSM_KEY_NOT_SUPPORTED.getMessage());
        }
    }

    /**
     * Sets the output instance if given key and parameters are valid.
     *
     */
    private void tryValidateParameters() {
        // Runs only once salt length, digest and key are all present; otherwise it does nothing
        // and waits for the missing piece.
        if (saltLen.isPresent() && digestMechanism.isPresent() && key.isPresent()) {
            // acquire a session
            // The session is held only while the instance is built; engineSetParameter treats a
            // present session as an operation in progress.
            this.session = Optional.of(getProvider().getSession());

            try {
                switch (opMode) {
                case SIGN_MODE:
                    initSignatureInstance();
                    break;
                case VERIFY_MODE:
                    initVerifyInstance();
                    break;
                default:
                    // Reaching here means init was called in neither sign nor verify mode.
                    throw new UnsupportedOperationException(MessageFormat.format(ErrorMessages.SIGNATURE_OPERATION_MODE_NOT_SUPPORTED.getMessage(), opMode));
                }
            } finally {
                // session no longer needed
                this.session = Optional.empty();
            }
        }
    }

    @Override
    Optional<CloudHsmSignature> initSignatureInstance() {
        switch (opMode) {
            case SIGN_MODE:
                return getSignInstance();
            default:
                throw new UnsupportedOperationException(MessageFormat.format(ErrorMessages.SIGNATURE_OPERATION_MODE_NOT_SUPPORTED.getMessage(), opMode));
        }
    }

    private Optional<CloudHsmSignature> getSignInstance() {
        final CloudHsmKey key = getCloudHsmKey();

        Optional<CloudHsmSignature> signInstance = Optional.empty();
        // Guards direct calls from the base class that could arrive before parameters are set; the
        // message tells the caller PSS parameters are still required.
        if (saltLen.isPresent() && digestMechanism.isPresent()) {
            try {
                signInstance = Optional.of(getSession().rsaPkcsPssSign(key.getCoreKey(), saltLen.get(), digestMechanism.get()));
            } catch (Exception ex) {
                // Native or session failures are rethrown as unchecked provider exceptions, so
                // callers see one exception style.
                throw ErrorHandling.asCloudhsmException(ex);
            }
        } else {
            throw ErrorHandling.asCloudhsmException(new IllegalStateException(ErrorMessages.SIGNATURE_RSA_PSS_PARAMETERS_NOT_SET.getMessage()));
        }

        return signInstance;
    }

    @Override
    Optional<CloudHsmVerify> initVerifyInstance() {
        switch (opMode) {
            case VERIFY_MODE:
                return getVerifyInstance();
            default:
                throw new UnsupportedOperationException(MessageFormat.format(ErrorMessages.SIGNATURE_OPERATION_MODE_NOT_SUPPORTED.getMessage(), opMode));
        }
    }

    private Optional<CloudHsmVerify> getVerifyInstance() {
        final CloudHsmKey key = getCloudHsmKey();

        Optional<CloudHsmVerify> verifyInstance = Optional.empty();
        if (saltLen.isPresent() && digestMechanism.isPresent()) {
            try {
                verifyInstance = Optional.of(getSession().rsaPkcsPssVerify(key.getCoreKey(), saltLen.get(), digestMechanism.get()));
            } catch (Exception ex) {
                throw ErrorHandling.asCloudhsmException(ex);
            }
        } else {
            throw ErrorHandling.asCloudhsmException(new IllegalStateException(ErrorMessages.SIGNATURE_RSA_PSS_PARAMETERS_NOT_SET.getMessage()));
        }

        return verifyInstance;
    }

    /**
     * Sets the PSS parameter spec specifying algorithm parameters
     *
     * @param params the PSS parameter spec
     */
    @Override
    protected void engineSetParameter(final AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        // Parameters cannot change while a session is held, since the HSM instance would keep the
        // old salt and digest.
        if (session.isPresent()) {
            throw ErrorHandling.asCloudhsmException(new IllegalStateException(ErrorMessages.SIGNATURE_RSA_PSS_OPERATION_IN_PROGESS.getMessage()));
        }
        if (null == params) {
            throw new InvalidAlgorithmParameterException(ErrorMessages.PARAMETER_SPEC_CANNOT_BE_NULL.getMessage());
        }
        if (!(params instanceof PSSParameterSpec)) {
            throw new InvalidAlgorithmParameterException(ErrorMessages.SIGNATURE_RSA_PSS_PARAMETER_SPEC_NOT_PSS.getMessage());
        }
        final PSSParameterSpec pssSpec = (PSSParameterSpec)params;

        // validate digest mechanism
        final String digestName = pssSpec.getDigestAlgorithm();
        final DigestMechanism digestMechanism = Validations.validateDigestString(digestName);
        // On an instance fixed to one digest, the spec may repeat that digest but not switch to
        // another.
        if (this.digestMechanism.isPresent() && !this.digestMechanism.get().equals(digestMechanism)) {
            throw new InvalidAlgorithmParameterException(MessageFormat.format(ErrorMessages.SIGNATURE_RSA_PSS_INVALID_DIGEST.getMessage(), digestName));
        }

        // validate salt length
        final int saltLen = getAndValidateSaltLength(pssSpec);

        // validate trailerField field value
        validateTrailerField(pssSpec);

        // validation of the MGF parameters.
        validateMGF1ParameterSpec(pssSpec, digestMechanism);

        // all parameters are valid. Set saltLength and digest.
        this.saltLen = Optional.of(saltLen);
        // Setting parameters after the key is given builds the HSM instance right away with the
        // new values.
        this.digestMechanism = Optional.of(digestMechanism);
        tryValidateParameters();
    }

    /**
     * Validation and retrieval of salt length from the spec
     *
     * @param pssSpec the PSS parameter spec
     * @return salt length as the given value.
     * @throws InvalidAlgorithmParameterException: if the saltLength in the spec is negative.
     */
    private int getAndValidateSaltLength(final PSSParameterSpec pssSpec) throws InvalidAlgorithmParameterException {
        final int saltLen = pssSpec.getSaltLength();
        // Zero is allowed and gives an unsalted signature; only negative values are rejected.
        if (saltLen < 0 ) {
            throw new InvalidAlgorithmParameterException(ErrorMessages.SIGNATURE_RSA_PSS_INVALID_SALT_LENGTH.getMessage());
        }
        return saltLen;
    }

    /**
     * Validation of trailer field
     *
     * @param pssSpec the PSS parameter spec
     * @throws InvalidAlgorithmParameterException if the given trailer field value in the spec is
     * not 1, which is the standard value per JCA doc.
     */
    private void validateTrailerField(final PSSParameterSpec pssSpec) throws InvalidAlgorithmParameterException {
        final int trailerField = pssSpec.getTrailerField();
        // Only trailer field 1 is accepted; any other value is refused rather than mapped.
        if (trailerField != DEFAULT_TRAILER_FIELD) {
            // If the trailerField field is not specified, then the default trailerField field of
            // 1 (represented by byte 0xbc) is used and no exception is thrown
            throw new InvalidAlgorithmParameterException(MessageFormat.format(ErrorMessages.SIGNATURE_RSA_PSS_INVALID_TRAILER_FIELD.getMessage(), DEFAULT_TRAILER_FIELD));
        }
    }

    /**
     * MGF validation following JCA doc
     * 1. MGF algorithm must be "MGF1"
     * 2. MGF1 parameter spec must be an instance of MGF1ParameterSpec
     * 3. The digest in MGF1ParameterSpec must match with digestAlgorithm in PSSParameterSpec
     *
     * @param pssSpec the PSS parameter spec
     * @param digest the digest mechanism of the PSS parameter spec
     * @throws InvalidAlgorithmParameterException: if the MGF settings don't follow from JCA doc.
     */
    private void validateMGF1ParameterSpec(final PSSParameterSpec pssSpec, final DigestMechanism digest)
            throws InvalidAlgorithmParameterException {
        // The algorithm name is matched without regard to case, so "mgf1" is accepted; a null or
        // other name falls to the else branch.
        if (pssSpec.getMGFAlgorithm() != null && MGF1.equalsIgnoreCase(pssSpec.getMGFAlgorithm())) {
            final AlgorithmParameterSpec spec = pssSpec.getMGFParameters();
            if (!(spec instanceof MGF1ParameterSpec)) {
                throw new InvalidAlgorithmParameterException(ErrorMessages.SIGNATURE_RSA_PSS_MGF_SPEC_NOT_MGF1.getMessage());
            }
            final MGF1ParameterSpec mgfSpec = (MGF1ParameterSpec)spec;
            final String mgfDigestName = mgfSpec.getDigestAlgorithm();
            final DigestMechanism mgfDigestMechanism = Validations.validateDigestString(mgfDigestName);
            // The MGF1 digest must equal the message digest because the HSM call takes a single
            // digest mechanism for both.
            if (mgfDigestMechanism != digest) {
                throw new InvalidAlgorithmParameterException(MessageFormat.format(
                    ErrorMessages.SIGNATURE_RSA_PSS_MGF1_DIGEST_DOES_NOT_MATCH_PSS.getMessage(), mgfDigestMechanism.toString(), digest.toString()));
            }
        } else {
            throw new InvalidAlgorithmParameterException(ErrorMessages.SIGNATURE_RSA_PSS_MGF1_ALGORITHM_ONLY.getMessage());
        }
    }

    /**
     * SHA1withRSA/PSS and SHA1withRSAandMGF1: RSASSA-PSS fixed to SHA-1.
     */
    public static final class Sha1 extends RsaPssSignature {
        public Sha1(final CloudHsmProvider provider) {
            super(DigestMechanism.SHA1, provider);
        }
    }

    /**
     * SHA224withRSA/PSS and SHA224withRSAandMGF1: RSASSA-PSS fixed to SHA-224.
     */
    public static final class Sha224 extends RsaPssSignature {
        public Sha224(final CloudHsmProvider provider) {
            super(DigestMechanism.SHA224, provider);
        }
    }

    /**
     * SHA256withRSA/PSS and SHA256withRSAandMGF1: RSASSA-PSS fixed to SHA-256.
     */
    public static final class Sha256 extends RsaPssSignature {
        public Sha256(final CloudHsmProvider provider) {
            super(DigestMechanism.SHA256, provider);
        }
    }

    /**
     * SHA384withRSA/PSS and SHA384withRSAandMGF1: RSASSA-PSS fixed to SHA-384.
     */
    public static final class Sha384 extends RsaPssSignature {
        public Sha384(final CloudHsmProvider provider) {
            super(DigestMechanism.SHA384, provider);
        }
    }

    /**
     * SHA512withRSA/PSS and SHA512withRSAandMGF1: RSASSA-PSS fixed to SHA-512.
     */
    public static final class Sha512 extends RsaPssSignature {
        public Sha512(final CloudHsmProvider provider) {
            super(DigestMechanism.SHA512, provider);
        }
    }
}
