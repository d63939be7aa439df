/*
 * Tests Ed25519 key generation, signing and key import through the provider, cross-checked against
 * the JDK's own Ed25519 implementation. Keys made in the HSM are re-read by the JDK's KeyFactory
 * from their X.509 or PKCS#8 encodings. Signatures made in the HSM are verified by both the JDK
 * and the provider. sign feeds the shared MESSAGE in two chunks, and verify reinitialises the
 * Signature on each call so one verifier can be reused. Error cases cover an unsupported key size,
 * foreign curve parameters and the generator's state afterwards.
 */
package com.amazonaws.cloudhsm.jce.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyPairAttributesMap;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

class Ed25519Test {
    /**
     * Shared input for every signature; it must be longer than 10 bytes because sign splits it
     * there.
     */
    static final byte[] MESSAGE = "a message signed inside the HSM".getBytes(StandardCharsets.UTF_8);

    static PublicKey jdkPublicKey(PublicKey hsmKey) throws Exception {
        // Parses the HSM key's X.509 encoding with the JDK's default provider, so a non-standard
        // encoding would fail here.
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(hsmKey.getEncoded()));
    }

    static byte[] sign(PrivateKey key, CloudHsmProvider provider) throws Exception {
        final Signature signature = Signature.getInstance("Ed25519", provider);
        signature.initSign(key);
        // Two update calls, bytes 0 to 9 and then the rest, check that the provider joins split
        // input into one message before signing.
        signature.update(MESSAGE, 0, 10);
        signature.update(MESSAGE, 10, MESSAGE.length - 10);
        return signature.sign();
    }

    static boolean verify(Signature verifier, PublicKey key, byte[] message, byte[] signature) throws Exception {
        // initVerify resets the Signature, which lets one instance serve several checks in a row.
        verifier.initVerify(key);
        verifier.update(message);
        return verifier.verify(signature);
    }

    @Test
    void generatesEd25519KeyPairsWithStandardEncodings() throws Exception {
        try (CloudHsmProvider provider = Providers.loggedIn("ed25519-keygen")) {
            final KeyPair pair = KeyPairGenerator.getInstance("Ed25519", provider).generateKeyPair();
            assertEquals("X.509", pair.getPublic().getFormat());
            // The JDK reports its Ed25519 public keys under the family name EdDSA.
            assertEquals("EdDSA", jdkPublicKey(pair.getPublic()).getAlgorithm());

            final KeyPairGenerator eddsa = KeyPairGenerator.getInstance("EdDSA", provider);
            // A size of 255 is accepted here; 384 is refused, as the next test shows.
            eddsa.initialize(255);
            assertTrue(eddsa.generateKeyPair().getPrivate() instanceof CloudHsmEdDSAPrivateKey);

            // The first map applies to the public key and the second to the private key. The
            // private key is made extractable so that it can be encoded below.
            eddsa.initialize(new KeyPairAttributesMap(KeyStoreWithAttributesTest.spec(KeyAttribute.LABEL, "ed-public"),
                    KeyStoreWithAttributesTest.spec(KeyAttribute.LABEL, "ed-private", KeyAttribute.EXTRACTABLE, true)));
            final KeyPair labelled = eddsa.generateKeyPair();
            assertEquals("ed-private", KeyStoreWithAttributesTest.label(labelled.getPrivate()));
            assertEquals("PKCS#8", labelled.getPrivate().getFormat());
            // The PKCS#8 bytes are loaded into the JDK, which signs with them. Verification
            // against the HSM-generated public key proves the two halves match.
            final PrivateKey exported = KeyFactory.getInstance("Ed25519")
                    .generatePrivate(new PKCS8EncodedKeySpec(labelled.getPrivate().getEncoded()));
            final Signature jdk = Signature.getInstance("Ed25519");
            jdk.initSign(exported);
            jdk.update(MESSAGE);
            assertTrue(verify(Signature.getInstance("Ed25519"), jdkPublicKey(labelled.getPublic()), MESSAGE, jdk.sign()));

            // With an unextractable private key, getEncoded and getFormat both return null.
            eddsa.initialize(new KeyPairAttributesMap(KeyStoreWithAttributesTest.spec(),
                    KeyStoreWithAttributesTest.spec(KeyAttribute.EXTRACTABLE, false)));
            final PrivateKey kept = eddsa.generateKeyPair().getPrivate();
            assertNull(kept.getEncoded());
            assertNull(kept.getFormat());
        }
    }

    @Test
    void otherSizesAndCurvesAreRefused() throws Exception {
        try (CloudHsmProvider provider = Providers.loggedIn("ed25519-keygen-errors")) {
            final KeyPairGenerator eddsa = KeyPairGenerator.getInstance("EdDSA", provider);
            final InvalidParameterException size = assertThrows(InvalidParameterException.class, () -> eddsa.initialize(384));
            // The exact message text is asserted, so any change to its wording breaks this test.
            assertEquals("Key size 384 is not supported for EdDSA keypair generation.", size.getMessage());
            // EC curve parameters named secp256r1, which the EdDSA generator rejects.
            final byte[] secp256r1 = {0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x03, 0x01, 0x07};
            final InvalidAlgorithmParameterException curve = assertThrows(InvalidAlgorithmParameterException.class,
                    () -> eddsa.initialize(new KeyPairAttributesMap(
                            KeyStoreWithAttributesTest.spec(KeyAttribute.EC_PARAMS, secp256r1), KeyStoreWithAttributesTest.spec())));
            // The message lists the bytes in decimal, so 0x06, 0x08 and 0x2A appear as 6, 8 and
            // 42.
            assertTrue(curve.getMessage().startsWith("Curve parameters [6, 8, 42,"), curve.getMessage());
            // After both initialisations are refused, asking for a key pair throws
            // IllegalStateException.
            assertThrows(IllegalStateException.class, eddsa::generateKeyPair);
        }
    }

    @Test
    void signsInTheHsmAndVerifiesWithTheJdkAndTheProvider() throws Exception {
        try (CloudHsmProvider provider = Providers.loggedIn("ed25519-sign")) {
            final KeyPair pair = KeyPairGenerator.getInstance("Ed25519", provider).generateKeyPair();
            final byte[] signature = sign(pair.getPrivate(), provider);
            assertTrue(verify(Signature.getInstance("Ed25519"), jdkPublicKey(pair.getPublic()), MESSAGE, signature));
            final Signature verifier = Signature.getInstance("Ed25519", provider);
            assertTrue(verify(verifier, pair.getPublic(), MESSAGE, signature));
            final byte[] changed = MESSAGE.clone();
            // Flipping the lowest bit of the first byte must make verification fail.
            changed[0] ^= 1;
            assertFalse(verify(verifier, pair.getPublic(), changed, signature));
            // A 3-byte signature makes verify return false rather than throw.
            assertFalse(verify(verifier, pair.getPublic(), MESSAGE, new byte[3]));
        }
    }

    @Test
    void signsWithAKeyImportedThroughTheKeyStore() throws Exception {
        final KeyStore fixture = KeyStoreTest.fixture();
        try (CloudHsmProvider provider = Providers.loggedIn("ed25519-import")) {
            final KeyStore keyStore = KeyStoreTest.keyStore(provider);
            // The PKCS12 Ed25519 key is imported with its chain and comes back as a
            // CloudHsmEdDSAPrivateKey.
            keyStore.setKeyEntry("ed-imported", fixture.getKey("ed25519", KeyStoreTest.PASSWORD), KeyStoreTest.PASSWORD,
                    fixture.getCertificateChain("ed25519"));
            final Key imported = keyStore.getKey("ed-imported", null);
            assertTrue(imported instanceof CloudHsmEdDSAPrivateKey);
            final byte[] signature = sign((PrivateKey) imported, provider);
            // The fixture certificate's public key verifies the signature made in the HSM, so the
            // import kept the key material intact.
            assertTrue(verify(Signature.getInstance("Ed25519"), fixture.getCertificate("ed25519").getPublicKey(), MESSAGE, signature));
        }
    }
}
