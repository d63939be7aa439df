package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.exception.AddAttributeException;
import com.amazonaws.cloudhsm.jce.provider.attributes.EcParams;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMap;

import java.security.InvalidAlgorithmParameterException;
import java.text.MessageFormat;
import java.util.Arrays;

/**
 * A container class for static utility methods related to EdDSA/Ed25519.
 */
class EdDSAUtils {
    private EdDSAUtils() { /* Do not allow instantiation */ }

    /**
     * Determine if a given set of attributes specify the Ed25519 curve parameters.
     */
    static boolean isEd25519Params(KeyAttributesMap attrs) {
        // True only for a byte[] equal in content to the Ed25519 parameters; a missing key or a
        // value of another type gives false.
        Object curveParams = attrs.get(KeyAttribute.EC_PARAMS);
        return curveParams instanceof byte[] && Arrays.equals((byte[]) curveParams, EcParams.EC_CURVE_ED25519);
    }

    /**
     * Populate the attributes with the Ed25519 curve parameters, if they haven't already been provided.
     */
    static void setEd25519Params(KeyAttributesMap attrs) throws InvalidAlgorithmParameterException {
        // Caller-given parameters are kept only when they name Ed25519; any other curve throws,
        // with its bytes shown in the message.
        if (attrs.containsKey(KeyAttribute.EC_PARAMS)) {
            if (!isEd25519Params(attrs)) {
                throw new InvalidAlgorithmParameterException(MessageFormat.format(ErrorMessages.EDDSA_KEYPAIR_GEN_CURVE_NOT_SUPPORTED.getMessage(), Arrays.toString((byte[]) attrs.get(KeyAttribute.EC_PARAMS))));
            }
        } else {
            try {
                // Fill in Ed25519 when no curve was given, changing the caller's map in place.
                attrs.put(KeyAttribute.EC_PARAMS, EcParams.EC_CURVE_ED25519);
            } catch (AddAttributeException ex) {
                throw new InvalidAlgorithmParameterException(ex);
            }
        }
    }
}
