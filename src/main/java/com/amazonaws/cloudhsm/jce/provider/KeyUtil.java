package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CoreKey;
import com.amazonaws.cloudhsm.jce.jni.GetAttributesBuilder;
import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.EcParams;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyType;
import com.amazonaws.cloudhsm.jce.provider.attributes.ObjectClassType;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Static helpers that map key types and object classes to the provider's key classes.
 */
final class KeyUtil {

    /** Static helpers only. */
    private KeyUtil() {}

    /**
     * Wraps a key handle in the key class that matches its type and object class.
     *
     * @param coreKey the native key handle
     * @param keyType the type of the key
     * @param objectClass the object class of the key
     * @param provider the provider that owns the key
     * @return the wrapped key
     * @throws NoSuchAlgorithmException if the type and object class do not name a supported key
     */
    static Key getCloudHsmKey(final CoreKey coreKey, final KeyType keyType, final ObjectClassType objectClass,
            final CloudHsmProvider provider) throws NoSuchAlgorithmException {
        // A switch on a null enum would throw NullPointerException, so null is turned into the
        // checked exception first.
        if (keyType == null) {
            throw new NoSuchAlgorithmException(ErrorMessages.KEY_TYPE_INVALID.getMessage());
        }
        switch (keyType) {
            case AES:
                // Secret key types accept only SECRET_KEY. Any other object class breaks out to
                // the KEY_TYPE_INVALID throw at the end.
                if (objectClass == ObjectClassType.SECRET_KEY) {
                    return new AesKey(coreKey, provider);
                }
                break;
            case DESEDE:
                if (objectClass == ObjectClassType.SECRET_KEY) {
                    return new TripleDesKey(coreKey, provider);
                }
                break;
            case GENERIC_SECRET:
                if (objectClass == ObjectClassType.SECRET_KEY) {
                    return new GenericSecretKey(coreKey, provider);
                }
                break;
            case RSA:
                if (objectClass == ObjectClassType.PUBLIC_KEY) {
                    return new CloudHsmRsaPublicKey(coreKey, provider);
                } else if (objectClass == ObjectClassType.PRIVATE_KEY) {
                    return new CloudHsmRsaPrivateCrtKey(coreKey, provider);
                }
                // RSA and EC with a wrong object class get a message of their own, unlike the
                // secret and MLDSA types.
                throw new NoSuchAlgorithmException(ErrorMessages.EC_RSA_OBJECT_CLASS_TYPE_INVALID.getMessage());
            case EC:
                // Ed25519 keys are EC keys on the Ed25519 curve.
                if (objectClass == ObjectClassType.PUBLIC_KEY && isEd25519(coreKey, provider)) {
                    return new CloudHsmEdDSAPublicKey(coreKey, provider);
                } else if (objectClass == ObjectClassType.PRIVATE_KEY && isEd25519(coreKey, provider)) {
                    return new CloudHsmEdDSAPrivateKey(coreKey, provider);
                } else if (objectClass == ObjectClassType.PUBLIC_KEY) {
                    return new CloudHsmEcPublicKey(coreKey, provider);
                } else if (objectClass == ObjectClassType.PRIVATE_KEY) {
                    return new CloudHsmEcPrivateKey(coreKey, provider);
                }
                throw new NoSuchAlgorithmException(ErrorMessages.EC_RSA_OBJECT_CLASS_TYPE_INVALID.getMessage());
            case MLDSA:
                if (objectClass == ObjectClassType.PUBLIC_KEY) {
                    return new CloudHsmMldsaPublicKey(coreKey, provider);
                } else if (objectClass == ObjectClassType.PRIVATE_KEY) {
                    return new CloudHsmMldsaPrivateKey(coreKey, provider);
                }
                // MLDSA with a wrong object class falls through to KEY_TYPE_INVALID, not the
                // EC/RSA message.
                break;
            default:
                break;
        }
        // A secret key type with a public or private object class, or a type with no key class.
        throw new NoSuchAlgorithmException(ErrorMessages.KEY_TYPE_INVALID.getMessage());
    }

    /**
     * Tells whether an EC key in the HSM is on the Ed25519 curve.
     *
     * @param coreKey the native key handle
     * @param provider the provider that owns the key
     * @return true for an Ed25519 key
     */
    private static boolean isEd25519(final CoreKey coreKey, final CloudHsmProvider provider) {
        try {
            // Each call opens a round trip to the HSM through the provider's session.
            final GetAttributesBuilder builder = provider.getSession().createGetAttributesBuilder(coreKey);
            builder.addAttribute(new CoreAttribute(KeyAttribute.EC_PARAMS, new byte[0]));
            // Only EC_PARAMS is requested. If it is not returned, the array length is not 1 and
            // the key is treated as not Ed25519 instead of failing.
            final CoreAttribute[] attributes = builder.fetchIgnoringMissingEcParams();
            // Arrays.equals compares the contents of the arrays. A reference comparison would
            // never match the constant.
            return attributes.length == 1 && Arrays.equals((byte[]) attributes[0].getAttributeValue(), EcParams.EC_CURVE_ED25519);
        } catch (Exception e) {
            // isEd25519 declares no checked exceptions, so whatever asCloudhsmException returns is
            // unchecked. An HSM failure here therefore escapes getCloudHsmKey as an unchecked
            // exception, not as NoSuchAlgorithmException.
            throw ErrorHandling.asCloudhsmException(e);
        }
    }

    /**
     * Wraps a key handle in the key class that matches the key type of the algorithm and the object class.
     *
     * @param coreKey the native key handle
     * @param algorithm the algorithm of the key
     * @param objectClass the object class of the key
     * @param provider the provider that owns the key
     * @return the wrapped key
     * @throws NoSuchAlgorithmException if the key type and object class do not name a supported key
     * @throws IllegalArgumentException if the algorithm has no key type
     */
    static Key getCloudHsmKey(final CoreKey coreKey, final Algorithm algorithm, final ObjectClassType objectClass,
            final CloudHsmProvider provider) throws NoSuchAlgorithmException {
        // A null or unsupported algorithm fails in getKeyType with IllegalArgumentException before
        // any key object is created.
        return getCloudHsmKey(coreKey, getKeyType(algorithm), objectClass, provider);
    }

    /**
     * Returns the HSM key type used for keys of the given algorithm.
     *
     * @param algorithm the algorithm
     * @return the key type
     * @throws IllegalArgumentException if the algorithm has no key type
     */
    static KeyType getKeyType(final Algorithm algorithm) {
        // A null algorithm is guarded so that it reaches the same IllegalArgumentException as an
        // unsupported one, rather than a NullPointerException from the switch.
        if (algorithm != null) {
            switch (algorithm) {
                case AES:
                    return KeyType.AES;
                case DES_EDE:
                    return KeyType.DESEDE;
                case EC:
                // EdDSA keys are stored with the EC key type. getCloudHsmKey tells them apart by
                // reading the curve.
                case EdDSA:
                    return KeyType.EC;
                case GENERIC_SECRET:
                // All HMAC variants map to GENERIC_SECRET, so the digest is not recorded in the
                // key type.
                case HMAC_SHA1:
                case HMAC_SHA224:
                case HMAC_SHA256:
                case HMAC_SHA384:
                case HMAC_SHA512:
                    return KeyType.GENERIC_SECRET;
                case MLDSA:
                    return KeyType.MLDSA;
                case RSA:
                    return KeyType.RSA;
                default:
                    break;
            }
        }
        // A null algorithm is formatted into the message as "null".
        throw new IllegalArgumentException(MessageFormat.format(ErrorMessages.NOT_SUPPORTED.getMessage(), algorithm, "KeyType"));
    }

    /**
     * Maps a {@link Cipher} key type constant to an object class.
     *
     * @param cipherKeyType {@link Cipher#PUBLIC_KEY}, {@link Cipher#PRIVATE_KEY} or {@link Cipher#SECRET_KEY}
     * @return the object class
     * @throws IllegalArgumentException for any other value
     */
    static ObjectClassType getObjectClass(final int cipherKeyType) {
        switch (cipherKeyType) {
            case Cipher.PUBLIC_KEY:
                return ObjectClassType.PUBLIC_KEY;
            case Cipher.PRIVATE_KEY:
                return ObjectClassType.PRIVATE_KEY;
            case Cipher.SECRET_KEY:
                return ObjectClassType.SECRET_KEY;
            default:
                // The message lists the three accepted constants. With the JCE values they read
                // "[1, 2, 3]", followed by the rejected value.
                throw new IllegalArgumentException(MessageFormat.format(ErrorMessages.KEY_ALGORITHM_VALUE_INVALID.getMessage(),
                        String.format("[%d, %d, %d]", Cipher.PUBLIC_KEY, Cipher.PRIVATE_KEY, Cipher.SECRET_KEY), cipherKeyType));
        }
    }

    /**
     * Checks that a key belongs to the given provider.
     *
     * @param key the key to check
     * @param provider the provider doing the operation
     * @throws InvalidKeyException if the key belongs to another provider
     */
    static void validateKeyProvider(final CloudHsmKey key, final CloudHsmProvider provider) throws InvalidKeyException {
        // This compares references, not names. A key from another CloudHsmProvider instance is
        // rejected even if that provider has the same name and configuration. A null key throws
        // NullPointerException here.
        if (key.getProvider() != provider) {
            throw new InvalidKeyException(MessageFormat.format(ErrorMessages.KEY_NOT_BELONG_TO_PROVIDER.getMessage(), provider.getName()));
        }
    }
}
