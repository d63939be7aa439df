package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.EcPrivateKeyImportBuilder;
import com.amazonaws.cloudhsm.jce.jni.EcPublicKeyImportBuilder;
import com.amazonaws.cloudhsm.jce.jni.JniUtility;
import com.amazonaws.cloudhsm.jce.jni.RsaPrivateKeyImportBuilder;
import com.amazonaws.cloudhsm.jce.jni.RsaPublicKeyImportBuilder;
import com.amazonaws.cloudhsm.jce.jni.Session;
import com.amazonaws.cloudhsm.jce.jni.SymmetricKeyImportBuilder;
import com.amazonaws.cloudhsm.jce.jni.exception.AddAttributeException;
import com.amazonaws.cloudhsm.jce.jni.exception.AddAttributeExceptionCause;
import com.amazonaws.cloudhsm.jce.jni.exception.AttributeException;
import com.amazonaws.cloudhsm.jce.jni.exception.AuthenticationException;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalException;
import com.amazonaws.cloudhsm.jce.jni.exception.InvalidEcParameterException;
import com.amazonaws.cloudhsm.jce.jni.exception.InvalidEcPointException;
import com.amazonaws.cloudhsm.jce.jni.exception.ProviderException;
import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.EcParams;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributePermissiveProfile;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMap;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyPairAttributesMap;

import java.lang.invoke.MethodHandles;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Import key class.
 */
class ImportKey {

    /**
     * Only static helpers live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private ImportKey() {}

    /**
     * Imports a given Aes key that is represented in {@link KeyAttributesMap} into
     * {@link AesKey}.
     *
     * @param attributesMap
     *            {@link KeyAttributesMap}
     * @param provider the Provider originated the request
     * @return {@link AesKey}
     * @throws AttributeException
     *          If the attributesMap contains an invalid attribute.
     * @throws AuthenticationException
     *             If an error occurs during authentication for the HSM session.
     * @throws InternalException
     *             If an internal error occurs.
     * @throws ProviderException
     *             If a PKCS #11 error occurs.
     */
    static AesKey importAesKey(final Session session, final KeyAttributesMap attributesMap, final CloudHsmProvider provider)
            throws AttributeException, AuthenticationException, InternalException, ProviderException {
        // A new logger is built on each call so the log lines carry this provider's id and cluster
        // name.
        CloudHsmLogger logger = new CloudHsmLogger(MethodHandles.lookup().lookupClass(), provider.getId(), provider.getClusterName());
        logger.debug("Entering importAesKey.");
        AesKey key = null;
        try {
            final SymmetricKeyImportBuilder builder = session.createImportAesKeyBuilder();

            // The map starts from the KEY_CREATION profile, and the caller's attributes are copied
            // over it. Any attribute the caller supplies replaces the profile's entry for the same
            // key.
            final KeyAttributesMap map = new KeyAttributesMap(KeyAttributePermissiveProfile.KEY_CREATION);
            map.putAll(attributesMap);
            // Every entry, including those from the profile, goes to the builder as a
            // CoreAttribute. Nothing reaches the HSM until importKey is called.
            for (final Map.Entry<KeyAttribute, Object> entry : map.entrySet()) {
               builder.addAttribute(new CoreAttribute(entry.getKey(), entry.getValue()));
            }
            // The key object is built only after importKey returns. If any step fails, the catch
            // converts the exception and no key is returned.
            key = new AesKey(builder.importKey(), provider);
        } catch (final Exception exception) {
            throw ErrorHandling.asCloudhsmException(exception);
        }
        logger.debug("Success. Exiting importAesKey. Returning key object.");
        return key;
    }

    /**
     * This does the same steps as importAesKey, but with the TripleDes builder and key type.
     */
    static TripleDesKey importTripleDesKey(final Session session, final KeyAttributesMap attributesMap, final CloudHsmProvider provider)
        throws AttributeException, AuthenticationException, InternalException, ProviderException {
            CloudHsmLogger logger = new CloudHsmLogger(MethodHandles.lookup().lookupClass(), provider.getId(), provider.getClusterName());
            logger.debug("Entering importTripleDesKey.");
            TripleDesKey key = null;
        try {
            final SymmetricKeyImportBuilder builder = session.createImportTripleDesKeyBuilder();

            // The caller's attributes override the KEY_CREATION profile entries, the same way as
            // for AES.
            final KeyAttributesMap map = new KeyAttributesMap(KeyAttributePermissiveProfile.KEY_CREATION);
            map.putAll(attributesMap);
            for (final Map.Entry<KeyAttribute, Object> entry : map.entrySet()) {
               builder.addAttribute(new CoreAttribute(entry.getKey(), entry.getValue()));
            }
            key = new TripleDesKey(builder.importKey(), provider);
        } catch (final Exception exception) {
            throw ErrorHandling.asCloudhsmException(exception);
        }
        logger.debug("Success. Exiting importTripleDesKey. Returning key object.");
        return key;

    }

    /**
     * This does the same steps as importAesKey, but with the generic secret builder and key type.
     */
    static GenericSecretKey importGenericSecretKey(final Session session, final KeyAttributesMap attributesMap, final CloudHsmProvider provider)
            throws AttributeException, AuthenticationException, InternalException, ProviderException {
            CloudHsmLogger logger = new CloudHsmLogger(MethodHandles.lookup().lookupClass(), provider.getId(), provider.getClusterName());
            logger.debug("Entering importGenericSecretKey.");
            GenericSecretKey key = null;
        try {
            final SymmetricKeyImportBuilder builder = session.createImportGenericSecretKeyBuilder();

            // The caller's attributes override the KEY_CREATION profile entries, the same way as
            // for AES.
            final KeyAttributesMap map = new KeyAttributesMap(KeyAttributePermissiveProfile.KEY_CREATION);
            map.putAll(attributesMap);
            for (final Map.Entry<KeyAttribute, Object> entry : map.entrySet()) {
               builder.addAttribute(new CoreAttribute(entry.getKey(), entry.getValue()));
            }
            key = new GenericSecretKey(builder.importKey(), provider);
        } catch (final Exception exception) {
            throw ErrorHandling.asCloudhsmException(exception);
        }
        logger.debug("Success. Exiting importGenericSecretKey. Returning key object.");
        return key;
    }

    /**
     * Imports a given Rsa private key that is represented in {@link KeyAttributesMap} into
     * {@link CloudHsmRsaPrivateCrtKey}.
     *
     * @param attributesMap
     *            {@link KeyAttributesMap}.
     * @param provider the Provider originated the request.
     * @throws AttributeException
     *          If the attributesMap contains an invalid attribute.
     * @throws AuthenticationException
     *             If an error occurs during authentication for the HSM session.
     * @throws InternalException
     *             If an internal error occurs.
     * @throws ProviderException
     *             If a PKCS #11 error occurs.
     */
    static CloudHsmRsaPrivateCrtKey importRsaPrivateKey(final Session session, final KeyAttributesMap attributesMap, final CloudHsmProvider provider)
            throws AttributeException, AuthenticationException, InternalException, ProviderException {
        final CloudHsmLogger logger = new CloudHsmLogger(MethodHandles.lookup().lookupClass(), provider.getId(), provider.getClusterName());
        logger.debug("Entering importRsaPrivateKey.");
        CloudHsmRsaPrivateCrtKey key = null;
        try {
            final RsaPrivateKeyImportBuilder builder = session.createImportRsaPrivateKeyBuilder();

            // Only the private half of a KEY_PAIR_CREATION profile is used here. The public half
            // is built and then discarded.
            final KeyPairAttributesMap keyPairMap = new KeyPairAttributesMap(KeyAttributePermissiveProfile.KEY_PAIR_CREATION);
            final KeyAttributesMap privateKeyMap = keyPairMap.getPrivate();
            // The caller's entries, including the key material, overwrite the private-half entries
            // that share the same attribute.
            privateKeyMap.putAll(attributesMap);

            for (final Map.Entry<KeyAttribute, Object> entry : privateKeyMap.entrySet()) {
                builder.addAttribute(new CoreAttribute(entry.getKey(), entry.getValue()));
            }
            key = new CloudHsmRsaPrivateCrtKey(builder.importKey(), provider);
        } catch (final Exception exception) {
            throw ErrorHandling.asCloudhsmException(exception);
        }

        logger.debug("Successfully imported Rsa Private key, returning key object.");
        return key;
    }

    /**
     * Imports a given Rsa public key that is represented in {@link KeyAttributesMap} into
     * {@link CloudHsmRsaPublicKey}.
     *
     * @param attributesMap
     *            {@link KeyAttributesMap}.
     *
     * @param provider the Provider originated the request
     * @throws AttributeException
     *          If the attributesMap contains an invalid attribute.
     * @throws AuthenticationException
     *             If an error occurs during authentication for the HSM session.
     * @throws InternalException
     *             If an internal error occurs.
     * @throws ProviderException
     *             If a PKCS #11 error occurs.
     */
    static CloudHsmRsaPublicKey importRsaPublicKey(final Session session, final KeyAttributesMap attributesMap, final CloudHsmProvider provider)
            throws AttributeException, AuthenticationException, InternalException, ProviderException {
        final CloudHsmLogger logger = new CloudHsmLogger(MethodHandles.lookup().lookupClass(), provider.getId(), provider.getClusterName());
        logger.debug("Entering importRsaPublicKey.");
        CloudHsmRsaPublicKey key = null;
        try {
            final RsaPublicKeyImportBuilder builder = session.createImportRsaPublicKeyBuilder();

            // Only the public half of the KEY_PAIR_CREATION profile is used. The caller's
            // attributes then override its entries.
            final KeyPairAttributesMap keyPairMap = new KeyPairAttributesMap(KeyAttributePermissiveProfile.KEY_PAIR_CREATION);
            final KeyAttributesMap publicKeyMap = keyPairMap.getPublic();
            publicKeyMap.putAll(attributesMap);

            for (final Map.Entry<KeyAttribute, Object> entry : publicKeyMap.entrySet()) {
                builder.addAttribute(new CoreAttribute(entry.getKey(), entry.getValue()));
            }
            key = new CloudHsmRsaPublicKey(builder.importKey(), provider);

        } catch (final Exception exception) {
            throw ErrorHandling.asCloudhsmException(exception);
        }
        logger.debug("Successfully imported Rsa Public key. Returning key object.");
        return key;
    }

    /**
     * Imports a given public or private Rsa {@link Key} interface into
     * {@link CloudHsmKey}.
     *
     * @param key
     *            {@link Key}.
     * @param provider the Provider originated the request
     * @return {@link CloudHsmKey}.
     * @throws InvalidKeyException
     *          if the key is invalid.
     */
    static CloudHsmKey importRsaKey(final Session session, final Key key, final KeyAttributesMap additionalAttributes, final CloudHsmProvider provider)
            throws InvalidKeyException, AttributeException, AuthenticationException, InternalException, ProviderException {
        final CloudHsmLogger logger = new CloudHsmLogger(MethodHandles.lookup().lookupClass(), provider.getId(), provider.getClusterName());
        logger.trace("Entering importRsaKey");
        CloudHsmKey importedKey = null;
        try {
            // The RSAPrivateCrtKey test must come before the RSAPrivateKey test. RSAPrivateCrtKey
            // extends RSAPrivateKey, so if the order were swapped, every CRT key would hit the
            // unsupported branch.
            if (key instanceof RSAPrivateCrtKey) {
                final RSAPrivateCrtKey privateKeyToImport = (RSAPrivateCrtKey) key;
                // The CRT components are copied into a spec so that the same null checks used for
                // spec input apply here.
                final RSAPrivateCrtKeySpec rsaPrivateKeySpec = new RSAPrivateCrtKeySpec(privateKeyToImport.getModulus(),
                        privateKeyToImport.getPublicExponent(), privateKeyToImport.getPrivateExponent(),
                        privateKeyToImport.getPrimeP(), privateKeyToImport.getPrimeQ(),
                        privateKeyToImport.getPrimeExponentP(), privateKeyToImport.getPrimeExponentQ(),
                        privateKeyToImport.getCrtCoefficient());

                final KeyAttributesMap attributesMap = getCloudHsmAttributesMapFromRsaPrivateCrtKeySpec(rsaPrivateKeySpec);
                // additionalAttributes is applied after the extracted key material. A caller entry
                // for a component such as MODULUS therefore replaces the value taken from the key.
                attributesMap.putAll(additionalAttributes);
                importedKey = importRsaPrivateKey(session, attributesMap, provider);
            } else if (key instanceof RSAPrivateKey) {
                // A private key without CRT components is refused outright, because the import
                // needs all eight components.
                throw new UnsupportedOperationException("Import of RSAPrivateKey is not supported. Please use RSAPrivateCrtKey.");
            } else if (key instanceof RSAPublicKey) {
                final RSAPublicKey publicKeyToImport = (RSAPublicKey) key;
                final RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(
                        publicKeyToImport.getModulus(), publicKeyToImport.getPublicExponent());
                // The extracted modulus and exponent go into a plain map. importRsaPublicKey then
                // lays them over the public key-pair profile.
                final KeyAttributesMap attributesMap = getCloudHsmAttributesMapFromRsaPublicKeySpec(rsaPublicKeySpec);
                attributesMap.putAll(additionalAttributes);
                importedKey = importRsaPublicKey(session, attributesMap, provider);
            } else {
                throw new InvalidKeyException(MessageFormat.format(ErrorMessages.UNABLE_TO_IMPORT.getMessage(),
                        key.getClass().getSimpleName(), Algorithm.RSA.toString()));
            }

        } catch (final Exception exception) {
            throw ErrorHandling.asCloudhsmException(exception);
        }
        return importedKey;
    }

    /**
     * Extracts key material components of a Rsa public key from a {@link RSAPublicKeySpec} and stores them in a {@link KeyAttributesMap}.
     *
     * @param rsaPublicKeySpec
     *              RSAPublicKeySpec.
     *
     * @return KeyAttributesMap.
     *
     * @throws AddAttributeException
     *              if a key component is null.
     */
    static KeyAttributesMap getCloudHsmAttributesMapFromRsaPublicKeySpec(final RSAPublicKeySpec rsaPublicKeySpec) throws AddAttributeException {
        // Each component is null-checked before toByteArray. That way the error names the missing
        // part instead of failing with a NullPointerException.
        final BigInteger modulus = getValueOrThrowAddAttributeExceptionIfNull(rsaPublicKeySpec.getModulus(),
                RsaPart.MODULUS.toString());
        final BigInteger publicExponent = getValueOrThrowAddAttributeExceptionIfNull(rsaPublicKeySpec.getPublicExponent(),
                RsaPart.PUBLIC_EXPONENT.toString());

        final KeyAttributesMap attributesMap = new KeyAttributesMap();
        try {
            // BigInteger.toByteArray gives big-endian two's-complement bytes, so a value with its
            // top bit set gains a leading zero byte. For example, 255 becomes {0x00, 0xFF}, and a
            // 2048-bit modulus becomes 257 bytes.
            attributesMap.put(KeyAttribute.MODULUS, modulus.toByteArray());
            attributesMap.put(KeyAttribute.PUBLIC_EXPONENT, publicExponent.toByteArray());
        } catch (final AddAttributeException exception) {
            throw exception;
        } catch (final Exception exception) {
            throw ErrorHandling.asCloudhsmException(exception);
        }

        return attributesMap;
    }

    /**
     * Extracts key material components of a Rsa private key from a {@link RSAPrivateCrtKeySpec} and stores them in a {@link KeyAttributesMap}.
     *
     * @param rsaPrivateKeySpec
     *              RSAPrivateCrtKeySpec.
     *
     * @return KeyAttributesMap.
     *
     * @throws AddAttributeException
     *              if a key component is null.
     */
    static KeyAttributesMap getCloudHsmAttributesMapFromRsaPrivateCrtKeySpec(final RSAPrivateCrtKeySpec rsaPrivateKeySpec)
            throws AddAttributeException {
        // All eight components are checked before any are put into the map. A single null
        // therefore fails the whole call, and no partial map is returned.
        final BigInteger modulus = getValueOrThrowAddAttributeExceptionIfNull(rsaPrivateKeySpec.getModulus(),
                RsaPart.MODULUS.toString());
        final BigInteger publicExponent = getValueOrThrowAddAttributeExceptionIfNull(rsaPrivateKeySpec.getPublicExponent(),
                RsaPart.PUBLIC_EXPONENT.toString());
        final BigInteger privateExponent = getValueOrThrowAddAttributeExceptionIfNull(rsaPrivateKeySpec.getPrivateExponent(),
                RsaPart.PRIVATE_EXPONENT.toString());
        final BigInteger primeP = getValueOrThrowAddAttributeExceptionIfNull(rsaPrivateKeySpec.getPrimeP(),
                RsaPart.PRIME_P.toString());
        final BigInteger primeQ = getValueOrThrowAddAttributeExceptionIfNull(rsaPrivateKeySpec.getPrimeQ(),
                RsaPart.PRIME_Q.toString());
        final BigInteger primeExponentP = getValueOrThrowAddAttributeExceptionIfNull(rsaPrivateKeySpec.getPrimeExponentP(),
                RsaPart.PRIME_EXPONENT_P.toString());
        final BigInteger primeExponentQ = getValueOrThrowAddAttributeExceptionIfNull(rsaPrivateKeySpec.getPrimeExponentQ(),
                RsaPart.PRIME_EXPONENT_Q.toString());
        final BigInteger crtCoefficient = getValueOrThrowAddAttributeExceptionIfNull(rsaPrivateKeySpec.getCrtCoefficient(),
                RsaPart.CRT_COEFFICIENT.toString());

        final KeyAttributesMap attributesMap = new KeyAttributesMap();
        try {
            // These use the same two's-complement encoding as the public spec, so any component
            // may carry one leading zero byte.
            attributesMap.put(KeyAttribute.MODULUS, modulus.toByteArray());
            attributesMap.put(KeyAttribute.PUBLIC_EXPONENT, publicExponent.toByteArray());
            attributesMap.put(KeyAttribute.PRIVATE_EXPONENT, privateExponent.toByteArray());
            attributesMap.put(KeyAttribute.PRIME_P, primeP.toByteArray());
            attributesMap.put(KeyAttribute.PRIME_Q, primeQ.toByteArray());
            attributesMap.put(KeyAttribute.PRIME_EXPONENT_P, primeExponentP.toByteArray());
            attributesMap.put(KeyAttribute.PRIME_EXPONENT_Q, primeExponentQ.toByteArray());
            attributesMap.put(KeyAttribute.CRT_COEFFICIENT, crtCoefficient.toByteArray());
        } catch (final AddAttributeException exception) {
            throw exception;
        } catch (final Exception exception) {
            throw ErrorHandling.asCloudhsmException(exception);
        }
        return attributesMap;
    }

    /**
     * Checks if key component is null or not, if it is valid returns it;
     * if it is null throws {@link AddAttributeException}.
     *
     * @param bigInteger the key component.
     * @param componentName the name of the key component.
     *
     * @return BigInteger.
     */
    private static BigInteger getValueOrThrowAddAttributeExceptionIfNull(final BigInteger bigInteger, final String componentName)
            throws AddAttributeException {
        // Only null is rejected here. Zero or negative values pass through unchanged.
        if (bigInteger == null) {
            // The error is tagged INVALID_ATTRIBUTE_VALUE and its message includes the component
            // name.
            throw new AddAttributeException(AddAttributeExceptionCause.INVALID_ATTRIBUTE_VALUE,
                    MessageFormat.format(ErrorMessages.KEY_COMPONENT_IS_NULL.getMessage(), componentName));
        }

        return bigInteger;
    }

    /**
     * No logger is created here. The public and private import methods below log their own entry.
     */
    static CloudHsmKey importEcKey(final Session session, final Key key, final KeyAttributesMap additionalAttributesMap, final CloudHsmProvider provider)
            throws InvalidKeyException {
        try {
            // A private key takes the ECPrivateKey branch. Any other key that is an ECPublicKey
            // takes the public branch.
            if (key instanceof ECPrivateKey) {
                final ECPrivateKey privateKeyToImport = (ECPrivateKey) key;
                final KeyAttributesMap attributesMap = new KeyAttributesMap();
                // EC_PARAMS holds the ECParameterSpec object itself rather than encoded bytes.
                attributesMap.put(KeyAttribute.EC_PARAMS, privateKeyToImport.getParams());
                // The private scalar S is stored as two's-complement bytes, so it can be one byte
                // longer than the curve size when its top bit is set.
                attributesMap.put(KeyAttribute.VALUE, privateKeyToImport.getS().toByteArray());
                // Caller attributes are applied last, so they can replace EC_PARAMS or VALUE.
                attributesMap.putAll(additionalAttributesMap);
                return importEcPrivateKey(session, attributesMap, provider);
            } else if (key instanceof ECPublicKey) {
                final ECPublicKey publicKeyToImport = (ECPublicKey) key;
                final KeyAttributesMap attributesMap = new KeyAttributesMap();
                attributesMap.put(KeyAttribute.EC_PARAMS, publicKeyToImport.getParams());
                // The public point W is stored as an ECPoint object, not as encoded bytes.
                attributesMap.put(KeyAttribute.EC_POINT, publicKeyToImport.getW());
                attributesMap.putAll(additionalAttributesMap);
                return importEcPublicKey(session, attributesMap, provider);
            }
            throw new InvalidKeyException(MessageFormat.format(ErrorMessages.UNABLE_TO_IMPORT.getMessage(),
                    key.getClass().getSimpleName(), Algorithm.EC.toString()));
        } catch (InvalidKeyException e) {
            throw e;
        } catch (AttributeException | AddAttributeException | InvalidParameterException
                 | InvalidEcParameterException | InvalidEcPointException e) {
            throw new InvalidKeyException(e);
        }
    }

    /**
     * Imports an Elliptic Curve public key in the form of a {@link KeyAttributesMap}.
     *
     * @param session the HSM Session used for key creation
     * @param attributesMap the attributesMap to turn into a key
     * @param provider the Provider originated the request
     * @return a CloudHsmEcPublicKey which can be used to perform operations on the HSM
     * @throws AddAttributeException if an attribute added to the key is incorrectly formatted
     * @throws InvalidKeyException if the key cannot be created
     */
    static CloudHsmEcPublicKey importEcPublicKey(final Session session, final KeyAttributesMap attributesMap, final CloudHsmProvider provider)
                                throws AddAttributeException, InvalidKeyException, InvalidEcParameterException, InvalidEcPointException {
        CloudHsmLogger logger = new CloudHsmLogger(MethodHandles.lookup().lookupClass(), provider.getId(), provider.getClusterName());
        logger.debug("Entering importEcPublicKey.");

        // Ed25519 curve parameters are refused on the EC path, because EdDSA keys are imported by
        // importEdDSAPublicKey instead.
        if (EdDSAUtils.isEd25519Params(attributesMap)) {
            throw new InvalidKeyException("Ed25519 EC_PARAMS cannot be used with EC key import. " +
                    "Use EdDSA or Ed25519 algorithm instead.");
        }

        // Only the public half of the KEY_PAIR_CREATION profile is used. Caller attributes
        // override its entries.
        final KeyPairAttributesMap keyPairMap = new KeyPairAttributesMap(KeyAttributePermissiveProfile.KEY_PAIR_CREATION);
        final KeyAttributesMap publicKeyMap = keyPairMap.getPublic();
        publicKeyMap.putAll(attributesMap);

        // The conversion runs outside the try. Its AddAttributeException therefore reaches the
        // caller directly instead of going through asCloudhsmException.
        final List<CoreAttribute> coreAttributes = AttributesUtils.convertKeyAttributesMapToCoreAttributes(publicKeyMap);
        CloudHsmEcPublicKey key = null;
        try {
            final EcPublicKeyImportBuilder builder = session.createImportEcPublicKeyBuilder();

            for (final CoreAttribute coreAttribute : coreAttributes) {

                builder.addAttribute(coreAttribute);
            }

            key = new CloudHsmEcPublicKey(builder.importKey(), provider);
        } catch (final Exception exception) {
            throw ErrorHandling.asCloudhsmException(exception);
        }
        logger.debug("Successfully imported EC Public key. Returning key object.");
        return key;
    }

    /**
     * Imports an Elliptic Curve private key in the form of a {@link KeyAttributesMap}.
     *
     * @param session the HSM Session used for key creation
     * @param attributesMap the attributesMap to turn into a key
     * @param provider the Provider originated the request
     * @return a CloudHsmEcPrivateKey which can be used to perform operations on the HSM
     * @throws AddAttributeException if an attribute added to the key is incorrectly formatted
     * @throws InvalidKeyException if the key cannot be created
     */
    static CloudHsmEcPrivateKey importEcPrivateKey(final Session session, final KeyAttributesMap attributesMap, final CloudHsmProvider provider)
            throws AddAttributeException, InvalidKeyException, InvalidEcParameterException, InvalidEcPointException {
        CloudHsmLogger logger = new CloudHsmLogger(MethodHandles.lookup().lookupClass(), provider.getId(), provider.getClusterName());
        logger.debug("Entering importEcPrivateKey.");

        // Ed25519 curve parameters are refused on the EC private path as well, so EdDSA keys
        // cannot enter through it.
        if (EdDSAUtils.isEd25519Params(attributesMap)) {
            throw new InvalidKeyException("Ed25519 EC_PARAMS cannot be used with EC key import. " +
                    "Use EdDSA or Ed25519 algorithm instead.");
        }

        // Only the private half of the KEY_PAIR_CREATION profile is used. Caller attributes
        // override its entries.
        final KeyPairAttributesMap keyPairMap = new KeyPairAttributesMap(KeyAttributePermissiveProfile.KEY_PAIR_CREATION);
        final KeyAttributesMap privateKeyMap = keyPairMap.getPrivate();
        privateKeyMap.putAll(attributesMap);

        // The conversion runs outside the try, so its AddAttributeException is not converted.
        final List<CoreAttribute> coreAttributes = AttributesUtils.convertKeyAttributesMapToCoreAttributes(privateKeyMap);
        CloudHsmEcPrivateKey key = null;
        try {
            final EcPrivateKeyImportBuilder builder = session.createImportEcPrivateKeyBuilder();

            for (final CoreAttribute coreAttribute : coreAttributes) {

                builder.addAttribute(coreAttribute);
            }

            key = new CloudHsmEcPrivateKey(builder.importKey(), provider);
        } catch (final Exception exception) {
            throw ErrorHandling.asCloudhsmException(exception);
        }
        logger.debug("Successfully imported EC Private key. Returning key object.");
        return key;
    }

    /**
     * Imports an EdDSA public key represented as a KeyAttributesMap.
     *
     * @param session the HSM session to use for key import
     * @param attributesMap the key attributes
     * @param provider the CloudHSM provider
     * @return the imported EdDSA public key
     * @throws AddAttributeException if attributes are invalid
     * @throws InvalidKeyException if key cannot be created
     */
    static CloudHsmEdDSAPublicKey importEdDSAPublicKey(final Session session, final KeyAttributesMap attributesMap, final CloudHsmProvider provider)
            throws AddAttributeException, InvalidKeyException {
        CloudHsmLogger logger = new CloudHsmLogger(MethodHandles.lookup().lookupClass(), provider.getId(), provider.getClusterName());
        logger.debug("Entering importEdDSAPublicKey.");

        // Set Ed25519 curve parameters
        try {
            // A failure to set the Ed25519 parameters is reported as InvalidKeyException, keeping
            // the original message and cause.
            EdDSAUtils.setEd25519Params(attributesMap);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }

        // The imported key uses the public half of the KEY_PAIR_CREATION profile.
        final KeyPairAttributesMap keyPairMap = new KeyPairAttributesMap(KeyAttributePermissiveProfile.KEY_PAIR_CREATION);
        final KeyAttributesMap publicKeyMap = keyPairMap.getPublic();

        // Set default EdDSA attributes
        publicKeyMap.put(KeyAttribute.ENCRYPT, false);
        publicKeyMap.put(KeyAttribute.WRAP, false);

        // Override with provided attributes
        publicKeyMap.putAll(attributesMap);

        CloudHsmEdDSAPublicKey key = null;
        try {
            // EdDSA public keys go through the EC public key builder. The Ed25519 EC_PARAMS set
            // above is what tells the two apart.
            final EcPublicKeyImportBuilder builder = session.createImportEcPublicKeyBuilder();

            for (final Map.Entry<KeyAttribute, Object> entry : publicKeyMap.entrySet()) {
                builder.addAttribute(new CoreAttribute(entry.getKey(), entry.getValue()));
            }

            key = new CloudHsmEdDSAPublicKey(builder.importKey(), provider);
        } catch (final Exception exception) {
            throw ErrorHandling.asCloudhsmException(exception);
        }
        logger.debug("Successfully imported EdDSA Public key. Returning key object.");
        return key;
    }

    /**
     * Imports an EdDSA private key represented as a KeyAttributesMap.
     *
     * @param session the HSM session to use for key import
     * @param attributesMap the key attributes
     * @param provider the CloudHSM provider
     * @return the imported EdDSA private key
     * @throws AddAttributeException if attributes are invalid
     * @throws InvalidKeyException if key cannot be created
     */
    static CloudHsmEdDSAPrivateKey importEdDSAPrivateKey(final Session session, final KeyAttributesMap attributesMap, final CloudHsmProvider provider)
            throws AddAttributeException, InvalidKeyException {
        CloudHsmLogger logger = new CloudHsmLogger(MethodHandles.lookup().lookupClass(), provider.getId(), provider.getClusterName());
        logger.debug("Entering importEdDSAPrivateKey.");

        // Set Ed25519 curve parameters
        try {
            // A failure to set the Ed25519 parameters is reported as InvalidKeyException, keeping
            // the original message and cause.
            EdDSAUtils.setEd25519Params(attributesMap);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }

        final KeyPairAttributesMap keyPairMap = new KeyPairAttributesMap(KeyAttributePermissiveProfile.KEY_PAIR_CREATION);
        final KeyAttributesMap privateKeyMap = keyPairMap.getPrivate();

        // Set default EdDSA attributes
        privateKeyMap.put(KeyAttribute.DECRYPT, false);
        privateKeyMap.put(KeyAttribute.UNWRAP, false);

        // Override with provided attributes
        privateKeyMap.putAll(attributesMap);

        CloudHsmEdDSAPrivateKey key = null;
        try {
            // EdDSA private keys go through the EC private key builder, told apart by the Ed25519
            // EC_PARAMS.
            final EcPrivateKeyImportBuilder builder = session.createImportEcPrivateKeyBuilder();

            for (final Map.Entry<KeyAttribute, Object> entry : privateKeyMap.entrySet()) {
                builder.addAttribute(new CoreAttribute(entry.getKey(), entry.getValue()));
            }

            key = new CloudHsmEdDSAPrivateKey(builder.importKey(), provider);
        } catch (final Exception exception) {
            throw ErrorHandling.asCloudhsmException(exception);
        }
        logger.debug("Successfully imported EdDSA Private key. Returning key object.");
        return key;
    }

    /**
     * Imports an EdDSA key from a java.security.Key interface.
     *
     * @param session the HSM session to use for key import
     * @param key the key to import
     * @param additionalAttributesMap additional attributes to apply
     * @param provider the CloudHSM provider
     * @return the imported EdDSA key (public or private)
     * @throws InvalidKeyException if key is invalid
     */
    static CloudHsmKey importEdDSAKey(final Session session, final Key key, final KeyAttributesMap additionalAttributesMap, final CloudHsmProvider provider)
            throws InvalidKeyException {
        // Unlike importEcKey, this method also catches every other exception and converts it at
        // the end.
        CloudHsmLogger logger = new CloudHsmLogger(MethodHandles.lookup().lookupClass(), provider.getId(), provider.getClusterName());
        logger.trace("Entering importEdDSAKey");

        try {
            // Extract key bytes from the key's encoded format
            final KeyAttributesMap attributesMap = new KeyAttributesMap();
            // Key.getEncoded may return null when the key has no encoding, and such a key is
            // refused.
            final byte[] encoded = key.getEncoded();
            if (encoded == null) {
                throw new InvalidKeyException("Unable to extract key material - key is not encodable");
            }

            // The PublicKey test runs before the PrivateKey test. A key that is neither falls
            // through to the error below.
            if (key instanceof PublicKey) {
                attributesMap.put(KeyAttribute.EC_PARAMS, EcParams.EC_CURVE_ED25519);
                // For a PublicKey, getEncoded returns the X.509 SubjectPublicKeyInfo form, which
                // ends with the bare 32-byte public point; only that point is stored as EC_POINT.
                attributesMap.put(KeyAttribute.EC_POINT, Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
                attributesMap.putAll(additionalAttributesMap);
                return importEdDSAPublicKey(session, attributesMap, provider);
            } else if (key instanceof PrivateKey) {
                // Validate the PKCS#8 encoding and extract the private key bytes
                final byte[] privateKeyBytes = JniUtility.validateEd25519PrivateKeyPkcs8(encoded);
                // EC_PARAMS is set to Ed25519 for every key here, whatever curve the source key
                // claims.
                attributesMap.put(KeyAttribute.EC_PARAMS, EcParams.EC_CURVE_ED25519);
                attributesMap.put(KeyAttribute.VALUE, privateKeyBytes);
                // Caller attributes are applied last, so they can replace EC_PARAMS or VALUE.
                attributesMap.putAll(additionalAttributesMap);
                return importEdDSAPrivateKey(session, attributesMap, provider);
            }

            throw new InvalidKeyException(MessageFormat.format(ErrorMessages.UNABLE_TO_IMPORT.getMessage(),
                    key.getClass().getSimpleName(), "EdDSA"));
        } catch (InvalidKeyException e) {
            throw e;
        } catch (AttributeException | AddAttributeException | InvalidParameterException e) {
            throw new InvalidKeyException(e);
        } catch (Exception e) {
            throw ErrorHandling.asCloudhsmException(e);
        }
    }
}
