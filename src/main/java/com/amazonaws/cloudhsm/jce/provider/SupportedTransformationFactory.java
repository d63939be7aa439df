package com.amazonaws.cloudhsm.jce.provider;

import java.util.Optional;

/**
 * Maps each operation the HSM supports to the transformation the provider registers for it.
 * An empty result marks the transformation as unsupported, so it is not registered. A class
 * named SideLoadedTransformationFactory in this package may extend this one and override getters.
 */
class SupportedTransformationFactory {
    /** AES/CBC/NoPadding cipher. */
    Optional<SupportedTransformation> getAesCbcNoPadding() {
        // Empty, so this cipher is not registered unless a subclass overrides the getter. Every
        // getter in this class that returns empty follows the same rule: the name is simply left
        // out of the provider.
        return Optional.empty();
    }

    /** AES/CBC/PKCS5Padding cipher. */
    Optional<SupportedTransformation> getAesCbcPadding() {
        return Optional.empty();
    }

    /** AES/CTR/NoPadding cipher. */
    Optional<SupportedTransformation> getAesCtr() {
        return Optional.empty();
    }

    /** AES/ECB/NoPadding cipher. */
    Optional<SupportedTransformation> getAesEcb() {
        return Optional.empty();
    }

    /** AES/ECB/PKCS5Padding cipher. */
    Optional<SupportedTransformation> getAesEcbPkcs5() {
        return Optional.empty();
    }

    /** AES/GCM/NoPadding cipher. */
    Optional<SupportedTransformation> getAesGcm() {
        return Optional.empty();
    }

    /** AES key generator. */
    Optional<SupportedTransformation> getAesKeyGen() {
        // Of the key generators in this class, only AES returns a transformation here; the Triple
        // DES and HMAC generic secret key generators are empty.
        return Optional.of(new SupportedTransformation("KeyGenerator", "AES", AesKeyGenerator.class));
    }

    /** AES key import. */
    Optional<SupportedTransformation> getAesKeyImport() {
        return Optional.empty();
    }

    /** AESWrap/ECB/NoPadding cipher. */
    Optional<SupportedTransformation> getAesWrapEcbNoPadding() {
        return Optional.empty();
    }

    /** AESWrap/ECB/PKCS5Padding cipher. */
    Optional<SupportedTransformation> getAesWrapEcbPkcs5Padding() {
        // The service type and name must match the strings callers pass to Cipher.getInstance, or
        // the lookup will not reach this class.
        return Optional.of(new SupportedTransformation(
                "Cipher", "AESWrap/ECB/PKCS5Padding", AesWrapEcbPkcs5PaddingCipher.class));
    }

    /** AESWrap/ECB/ZeroPadding cipher. */
    Optional<SupportedTransformation> getAesWrapEcbZeroPadding() {
        // ZeroPadding has its own class rather than sharing the PKCS5Padding one, so each padding
        // maps to a distinct implementation.
        return Optional.of(new SupportedTransformation(
                "Cipher", "AESWrap/ECB/ZeroPadding", AesWrapEcbZeroPaddingCipher.class));
    }

    /** DESede/CBC/NoPadding cipher. */
    Optional<SupportedTransformation> getDesedeCbcNoPadding() {
        return Optional.empty();
    }

    /** DESede/CBC/PKCS5Padding cipher. */
    Optional<SupportedTransformation> getDesedeCbcPadding() {
        return Optional.empty();
    }

    /** DESede/ECB/NoPadding cipher. */
    Optional<SupportedTransformation> getDesedeEcb() {
        return Optional.empty();
    }

    /** DESede/ECB/PKCS5Padding cipher. */
    Optional<SupportedTransformation> getDesedeEcbPadding() {
        return Optional.empty();
    }

    /** DESede DUKPT CBC cipher with zero padding. */
    Optional<SupportedTransformation> getDesedeDukptCbcZeroPadding() {
        return Optional.empty();
    }

    /** DESede DUKPT ECB cipher with zero padding. */
    Optional<SupportedTransformation> getDesedeDukptEcbZeroPadding() {
        return Optional.empty();
    }

    /** Triple DES key generator. */
    Optional<SupportedTransformation> getTripleDesKeyGen() {
        return Optional.empty();
    }

    /** Triple DES key import. */
    Optional<SupportedTransformation> getTripleDesKeyImport() {
        return Optional.empty();
    }

    /** EC key pair generator. */
    Optional<SupportedTransformation> getEcKeyPairGen() {
        return Optional.empty();
    }

    /** Ed25519 key pair generator. */
    Optional<SupportedTransformation> getEd25519KeyPairGen() {
        // Ed25519 and EdDSA are registered as separate names, each with its own nested class of
        // EdDSAKeyPairGenerator.
        return Optional.of(new SupportedTransformation("KeyPairGenerator", "Ed25519", EdDSAKeyPairGenerator.Ed25519.class));
    }

    /** EdDSA key pair generator. */
    Optional<SupportedTransformation> getEdDsaKeyPairGen() {
        return Optional.of(new SupportedTransformation("KeyPairGenerator", "EdDSA", EdDSAKeyPairGenerator.EdDSA.class));
    }

    /** Ed25519 signature. */
    Optional<SupportedTransformation> getEd25519Signature() {
        // No getter here maps a Signature named EdDSA; only Ed25519 is offered for signing, though
        // both names exist for key pair generation.
        return Optional.of(new SupportedTransformation("Signature", "Ed25519", EdDSASignature.Ed25519.class));
    }

    /** EC key import. */
    Optional<SupportedTransformation> getEcKeyImport() {
        return Optional.empty();
    }

    /** ECDH key agreement. */
    Optional<SupportedTransformation> getEcdhKeyAgreement() {
        return Optional.empty();
    }

    /** NONEwithECDSA signature. */
    Optional<SupportedTransformation> getNoneWithEcdsa() {
        return Optional.empty();
    }

    /** SHA1withECDSA signature. */
    Optional<SupportedTransformation> getSha1WithEcdsa() {
        return Optional.empty();
    }

    /** SHA224withECDSA signature. */
    Optional<SupportedTransformation> getSha224WithEcdsa() {
        return Optional.empty();
    }

    /** SHA256withECDSA signature. */
    Optional<SupportedTransformation> getSha256WithEcdsa() {
        return Optional.empty();
    }

    /** SHA384withECDSA signature. */
    Optional<SupportedTransformation> getSha384WithEcdsa() {
        return Optional.empty();
    }

    /** SHA512withECDSA signature. */
    Optional<SupportedTransformation> getSha512WithEcdsa() {
        return Optional.empty();
    }

    /** HmacSHA1 generic secret key generator. */
    Optional<SupportedTransformation> getGenericKeySha1Gen() {
        return Optional.empty();
    }

    /** HmacSHA224 generic secret key generator. */
    Optional<SupportedTransformation> getGenericKeySha224Gen() {
        return Optional.empty();
    }

    /** HmacSHA256 generic secret key generator. */
    Optional<SupportedTransformation> getGenericKeySha256Gen() {
        return Optional.empty();
    }

    /** HmacSHA384 generic secret key generator. */
    Optional<SupportedTransformation> getGenericKeySha384Gen() {
        return Optional.empty();
    }

    /** HmacSHA512 generic secret key generator. */
    Optional<SupportedTransformation> getGenericKeySha512Gen() {
        return Optional.empty();
    }

    /** Generic secret key import. */
    Optional<SupportedTransformation> getGenericSecretKeyImport() {
        return Optional.empty();
    }

    /** HmacSHA1 key import. */
    Optional<SupportedTransformation> getHmacSha1KeyImport() {
        return Optional.empty();
    }

    /** HmacSHA224 key import. */
    Optional<SupportedTransformation> getHmacSha224KeyImport() {
        return Optional.empty();
    }

    /** HmacSHA256 key import. */
    Optional<SupportedTransformation> getHmacSha256KeyImport() {
        return Optional.empty();
    }

    /** HmacSHA384 key import. */
    Optional<SupportedTransformation> getHmacSha384KeyImport() {
        return Optional.empty();
    }

    /** HmacSHA512 key import. */
    Optional<SupportedTransformation> getHmacSha512KeyImport() {
        return Optional.empty();
    }

    /** HmacSHA1 MAC. */
    Optional<SupportedTransformation> getHmacSha1() {
        return Optional.empty();
    }

    /** HmacSHA224 MAC. */
    Optional<SupportedTransformation> getHmacSha224() {
        return Optional.empty();
    }

    /** HmacSHA256 MAC. */
    Optional<SupportedTransformation> getHmacSha256() {
        return Optional.empty();
    }

    /** HmacSHA384 MAC. */
    Optional<SupportedTransformation> getHmacSha384() {
        return Optional.empty();
    }

    /** HmacSHA512 MAC. */
    Optional<SupportedTransformation> getHmacSha512() {
        return Optional.empty();
    }

    /** AES-CTR DRBG secure random. */
    Optional<SupportedTransformation> getAesCtrDrbg() {
        // Empty, so no SecureRandom is registered by this class.
        return Optional.empty();
    }

    /** RSA-AES key wrapping cipher with OAEP. */
    Optional<SupportedTransformation> getRsaAesOaep() {
        return Optional.empty();
    }

    /** RSA-AES key wrapping cipher with OAEP and SHA-1. */
    Optional<SupportedTransformation> getRsaAesOaepSha1() {
        return Optional.empty();
    }

    /** RSA-AES key wrapping cipher with OAEP and SHA-224. */
    Optional<SupportedTransformation> getRsaAesOaepSha224() {
        return Optional.empty();
    }

    /** RSA-AES key wrapping cipher with OAEP and SHA-256. */
    Optional<SupportedTransformation> getRsaAesOaepSha256() {
        return Optional.empty();
    }

    /** RSA-AES key wrapping cipher with OAEP and SHA-384. */
    Optional<SupportedTransformation> getRsaAesOaepSha384() {
        return Optional.empty();
    }

    /** RSA-AES key wrapping cipher with OAEP and SHA-512. */
    Optional<SupportedTransformation> getRsaAesOaepSha512() {
        return Optional.empty();
    }

    /** RSA key pair generator. */
    Optional<SupportedTransformation> getRsaKeyPairGen() {
        return Optional.empty();
    }

    /** RSA key import. */
    Optional<SupportedTransformation> getRsaKeyImport() {
        return Optional.empty();
    }

    /** RSA/ECB/PKCS1Padding cipher. */
    Optional<SupportedTransformation> getRsaCipher() {
        return Optional.empty();
    }

    /** NONEwithRSA signature. */
    Optional<SupportedTransformation> getNoneWithRsa() {
        return Optional.empty();
    }

    /** SHA1withRSA signature. */
    Optional<SupportedTransformation> getSha1WithRsa() {
        return Optional.empty();
    }

    /** SHA224withRSA signature. */
    Optional<SupportedTransformation> getSha224WithRsa() {
        return Optional.empty();
    }

    /** SHA256withRSA signature. */
    Optional<SupportedTransformation> getSha256WithRsa() {
        return Optional.empty();
    }

    /** SHA384withRSA signature. */
    Optional<SupportedTransformation> getSha384WithRsa() {
        return Optional.empty();
    }

    /** SHA512withRSA signature. */
    Optional<SupportedTransformation> getSha512WithRsa() {
        return Optional.empty();
    }

    /** RSA/ECB/NoPadding cipher. */
    Optional<SupportedTransformation> getRsaNoPadding() {
        return Optional.empty();
    }

    /** RSA/ECB/OAEPPadding cipher. */
    Optional<SupportedTransformation> getRsaOaep() {
        return Optional.empty();
    }

    /** RSA OAEP cipher with SHA-1. */
    Optional<SupportedTransformation> getRsaOaepSha1() {
        return Optional.empty();
    }

    /** RSA OAEP cipher with SHA-224. */
    Optional<SupportedTransformation> getRsaOaepSha224() {
        return Optional.empty();
    }

    /** RSA OAEP cipher with SHA-256. */
    Optional<SupportedTransformation> getRsaOaepSha256() {
        return Optional.empty();
    }

    /** RSA OAEP cipher with SHA-384. */
    Optional<SupportedTransformation> getRsaOaepSha384() {
        return Optional.empty();
    }

    /** RSA OAEP cipher with SHA-512. */
    Optional<SupportedTransformation> getRsaOaepSha512() {
        return Optional.empty();
    }

    /** RSASSA-PSS signature. */
    Optional<SupportedTransformation> getRsaPss() {
        // The bare RSASSA-PSS name maps to the outer class; the digest-named PSS and MGF1 entries
        // below map to its nested classes.
        return Optional.of(new SupportedTransformation(
                "Signature", "RSASSA-PSS", RsaPssSignature.class));
    }

    /** SHA1withRSA/PSS signature. */
    Optional<SupportedTransformation> getSha1WithRsaPss() {
        // RsaPssSignature.Sha1 is shared with SHA1withRSAandMGF1 below, so both names yield the
        // same implementation class and a change to it affects both. The same pairing holds for
        // SHA-224 through SHA-512.
        return Optional.of(new SupportedTransformation(
                "Signature", "SHA1withRSA/PSS", RsaPssSignature.Sha1.class));
    }

    /** SHA224withRSA/PSS signature. */
    Optional<SupportedTransformation> getSha224WithRsaPss() {
        return Optional.of(new SupportedTransformation(
                "Signature", "SHA224withRSA/PSS", RsaPssSignature.Sha224.class));
    }

    /** SHA256withRSA/PSS signature. */
    Optional<SupportedTransformation> getSha256WithRsaPss() {
        return Optional.of(new SupportedTransformation(
                "Signature", "SHA256withRSA/PSS", RsaPssSignature.Sha256.class));
    }

    /** SHA384withRSA/PSS signature. */
    Optional<SupportedTransformation> getSha384WithRsaPss() {
        return Optional.of(new SupportedTransformation(
                "Signature", "SHA384withRSA/PSS", RsaPssSignature.Sha384.class));
    }

    /** SHA512withRSA/PSS signature. */
    Optional<SupportedTransformation> getSha512WithRsaPss() {
        return Optional.of(new SupportedTransformation(
                "Signature", "SHA512withRSA/PSS", RsaPssSignature.Sha512.class));
    }

    /** SHA1withRSAandMGF1 signature. */
    Optional<SupportedTransformation> getSha1WithRsaAndMgf1() {
        // Second name for the same class as SHA1withRSA/PSS above; keep the two mappings in step
        // if either is changed.
        return Optional.of(new SupportedTransformation(
                "Signature", "SHA1withRSAandMGF1", RsaPssSignature.Sha1.class));
    }

    /** SHA224withRSAandMGF1 signature. */
    Optional<SupportedTransformation> getSha224WithRsaAndMgf1() {
        return Optional.of(new SupportedTransformation(
                "Signature", "SHA224withRSAandMGF1", RsaPssSignature.Sha224.class));
    }

    /** SHA256withRSAandMGF1 signature. */
    Optional<SupportedTransformation> getSha256WithRsaAndMgf1() {
        return Optional.of(new SupportedTransformation(
                "Signature", "SHA256withRSAandMGF1", RsaPssSignature.Sha256.class));
    }

    /** SHA384withRSAandMGF1 signature. */
    Optional<SupportedTransformation> getSha384WithRsaAndMgf1() {
        return Optional.of(new SupportedTransformation(
                "Signature", "SHA384withRSAandMGF1", RsaPssSignature.Sha384.class));
    }

    /** SHA512withRSAandMGF1 signature. */
    Optional<SupportedTransformation> getSha512WithRsaAndMgf1() {
        return Optional.of(new SupportedTransformation(
                "Signature", "SHA512withRSAandMGF1", RsaPssSignature.Sha512.class));
    }

    /** SHA-1 message digest. */
    Optional<SupportedTransformation> getSha1Digest() {
        // Digests are empty here, so this class registers no MessageDigest unless a subclass
        // returns one.
        return Optional.empty();
    }

    /** SHA-224 message digest. */
    Optional<SupportedTransformation> getSha224Digest() {
        return Optional.empty();
    }

    /** SHA-256 message digest. */
    Optional<SupportedTransformation> getSha256Digest() {
        return Optional.empty();
    }

    /** SHA-384 message digest. */
    Optional<SupportedTransformation> getSha384Digest() {
        return Optional.empty();
    }

    /** SHA-512 message digest. */
    Optional<SupportedTransformation> getSha512Digest() {
        return Optional.empty();
    }

    /** AES-CMAC MAC. */
    Optional<SupportedTransformation> getAesCmac() {
        return Optional.empty();
    }

    /** CloudHSM key store. */
    Optional<SupportedTransformation> getCloudhsmKeystore() {
        // The name comes from CloudHsmProvider.CLOUDHSM_KEYSTORE_TYPE, so KeyStore.getInstance
        // must be given that constant's value to find this class.
        return Optional.of(new SupportedTransformation(
                "KeyStore", CloudHsmProvider.CLOUDHSM_KEYSTORE_TYPE, CloudHsmKeyStore.class));
    }

    /** CloudHSM key store with key attributes. */
    Optional<SupportedTransformation> getCloudhsmKeystoreWithAttributes() {
        // Empty, so only the plain key store type above is registered by this class.
        return Optional.empty();
    }
}
