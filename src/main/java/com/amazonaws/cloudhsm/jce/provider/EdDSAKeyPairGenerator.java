/*
 * Generates EdDSA key pairs on the HSM through the base generator's flow. A session supplies an EC
 * key-pair builder, the base class applies a KeyPairAttributesMap to it, and the resulting core
 * key pair is wrapped as the provider's EdDSA public and private key objects. A key size of 255 or
 * 256 maps to Ed25519 curve parameters on the public-key attributes. An explicit attribute map has
 * those parameters filled in or checked before the base initialize runs. Of the two public
 * variants, only Ed25519 falls back to an implicit size of 256.
 */
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.AsymmetricKeyBuilder;
import com.amazonaws.cloudhsm.jce.jni.CoreKeyPair;
import com.amazonaws.cloudhsm.jce.jni.Session;
import com.amazonaws.cloudhsm.jce.jni.exception.AddAttributeException;
import com.amazonaws.cloudhsm.jce.jni.exception.AttributeException;
import com.amazonaws.cloudhsm.jce.jni.exception.AttributeExceptionCause;
import com.amazonaws.cloudhsm.jce.provider.attributes.EcParams;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMap;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyPairAttributesMap;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.text.MessageFormat;

/**
 * An EdDSA keypair generator
 */
public class EdDSAKeyPairGenerator extends CloudHsmKeyPairGeneratorBase {
    protected EdDSAKeyPairGenerator(CloudHsmProvider provider) {
        super(provider);
    }

    @Override
    protected AsymmetricKeyBuilder createBuilder(final Session session) throws Exception {
        // No EdDSA-specific builder is used; the curve comes from the EC_PARAMS public attribute
        // supplied by getAttributesMapForSize or setEd25519Params.
        return session.createEcKeyPairBuilder();
    }

    @Override
    protected KeyPair createKeyPairInstance(CoreKeyPair coreKeyPair) throws Exception {
        CloudHsmEdDSAPublicKey publicKey = new CloudHsmEdDSAPublicKey(coreKeyPair.takePublicKey(), getProvider());
        CloudHsmEdDSAPrivateKey privateKey = new CloudHsmEdDSAPrivateKey(coreKeyPair.takePrivateKey(), getProvider());
        return new KeyPair(publicKey, privateKey);
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        // State is cleared before validation, so if setEd25519Params throws, the previous
        // configuration is not left in place.
        discardInitializedState();
        if (params instanceof KeyPairAttributesMap) {
            // Only the public half is touched: a missing EC_PARAMS gets Ed25519 added, and a
            // different curve raises InvalidAlgorithmParameterException. Other spec types reach
            // the base unchanged.
            EdDSAUtils.setEd25519Params(((KeyPairAttributesMap) params).getPublic());
        }
        super.initialize(params, random);
    }

    @Override
    protected KeyPairAttributesMap getAttributesMapForSize(int size) throws InvalidParameterException {
        byte[] curveParams;
        // For example, initialize(255) and initialize(256) both select EC_CURVE_ED25519, while
        // initialize(384) throws InvalidParameterException with 384 formatted into the message.
        switch (size) {
            case 255:   // Both 255 and 256 are accepted as an Ed25519 key size.
            case 256:
                curveParams = EcParams.EC_CURVE_ED25519;
                break;
            default:
                throw new InvalidParameterException(MessageFormat.format(ErrorMessages.EDDSA_KEYPAIR_GEN_KEY_SIZE_NOT_SUPPORTED.getMessage(), size));
        }
        try {
            final KeyAttributesMap pubAttrs = new KeyAttributesMap();
            pubAttrs.put(KeyAttribute.EC_PARAMS, curveParams);
            // The private-key map starts empty because the curve is carried only by the public
            // attributes.
            return new KeyPairAttributesMap(pubAttrs, new KeyAttributesMap());
        } catch (AddAttributeException ex) {
            // The checked AddAttributeException is rethrown as AttributeException, which the base
            // flow handles.
            throw new AttributeException(AttributeExceptionCause.INVALID_ATTRIBUTE_VALUE, ErrorMessages.UNABLE_TO_ADD_ATTRIBUTE_TO_MAP.getMessage());
        }
    }

    /**
     * "Public" {@link java.security.KeyPairGenerator} implementation specifically for Ed25519 parameters.
     */
    public static final class Ed25519 extends EdDSAKeyPairGenerator {
        public Ed25519(CloudHsmProvider provider) {
            super(provider);
        }

        @Override
        public KeyPair generateKeyPair() {
            // A default of 256 is applied only when the base reports that no explicit
            // initialization replaced the implicit defaults.
            if (shouldApplyImplicitDefaults()) {
                try {
                    initialize(256, null);
                } catch (RuntimeException ex) {
                    // Restoring implicit defaults after a failed default initialization lets the
                    // next call retry it instead of keeping a half-applied state.
                    resetToImplicitDefaults();
                    throw ex;
                }
            }
            return super.generateKeyPair();
        }
    }

    /**
     * "Public" {@link java.security.KeyPairGenerator} implementation for EdDSA, without implicit defaults.
     */
    public static final class EdDSA extends EdDSAKeyPairGenerator {
        /**
         * There is no generateKeyPair override, so no implicit size is applied and the caller
         * chooses the key size or attributes.
         */
        public EdDSA(CloudHsmProvider provider) {
            super(provider);
        }
    }
}
