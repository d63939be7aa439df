/*
 * Tests RSA-PSS signing and ML-DSA public key import in the provider, checking the results against
 * the JDK. The RSA private key reaches the HSM through the provider key store, with the
 * certificate chain taken from KeyStoreTest.fixture(). Public keys reach it by wrapping their
 * X.509 encodings with the JDK's AES key wrap under a random key that was also imported into the
 * key store, then unwrapping them with the provider's cipher. HSM signatures are verified by both
 * the provider and the JDK, so the two implementations must agree. Each test uses logged-in
 * providers on clusters of their own, closed by try-with-resources.
 */
package com.amazonaws.cloudhsm.jce.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RsaPssAndMldsaTest {
    /**
     * Random for each run and used both for the key store import and for the JDK wrap, so both
     * sides hold the same 32-byte AES key.
     */
    static final byte[] WRAPPING_VALUE = new byte[32];

    static {
        new SecureRandom().nextBytes(WRAPPING_VALUE);
    }

    /** Imports a known AES wrapping key through the key store. */
    static Key wrappingKey(KeyStore keyStore, String alias) throws Exception {
        // A secret key takes no certificate chain, hence null. The getKey call passes a null
        // password, so the test relies on this key store accepting that.
        keyStore.setKeyEntry(alias, new SecretKeySpec(WRAPPING_VALUE, "AES"), KeyStoreTest.PASSWORD, null);
        return keyStore.getKey(alias, null);
    }

    /** Wraps bytes as the provider's AESWrap/ECB/PKCS5Padding does, with the JDK and the known key, and unwraps them in the HSM. */
    static Key unwrapIntoHsm(CloudHsmProvider provider, Key wrappingKey, byte[] encoded, String algorithm, int type) throws Exception {
        // The JDK cipher must produce the format that the provider's AESWrap/ECB/PKCS5Padding
        // unwraps; the test relies on the two matching.
        final Cipher jdk = Cipher.getInstance("AES/KW/PKCS5Padding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(WRAPPING_VALUE, "AES"));
        final Cipher cipher = Cipher.getInstance("AESWrap/ECB/PKCS5Padding", provider);
        cipher.init(Cipher.UNWRAP_MODE, wrappingKey);
        // The JDK encrypts the encoding as plain data and the HSM unwraps it as a key of the given
        // algorithm and type, so the returned key is an HSM object.
        return cipher.unwrap(jdk.doFinal(encoded), algorithm, type);
    }

    /**
     * Parameters are set before initVerify. A null spec skips setParameter for names such as
     * SHA384withRSAandMGF1, whose name already fixes the settings.
     */
    static boolean verify(Signature verifier, AlgorithmParameterSpec spec, PublicKey key, byte[] message, byte[] signature) throws Exception {
        if (spec != null) {
            verifier.setParameter(spec);
        }
        verifier.initVerify(key);
        verifier.update(message);
        return verifier.verify(signature);
    }

    @Test
    void signsWithRsaPssInTheHsm() throws Exception {
        final KeyStore fixture = KeyStoreTest.fixture();
        final PublicKey jdkPublic = fixture.getCertificate("rsa").getPublicKey();
        final byte[] message = Ed25519Test.MESSAGE;
        try (CloudHsmProvider provider = Providers.loggedIn("rsa-pss")) {
            final KeyStore keyStore = KeyStoreTest.keyStore(provider);
            // KeyStore requires a certificate chain for a private key entry; this imports the
            // fixture's RSA key into the HSM under a new alias.
            keyStore.setKeyEntry("pss-rsa", fixture.getKey("rsa", KeyStoreTest.PASSWORD), KeyStoreTest.PASSWORD, fixture.getCertificateChain("rsa"));
            final PrivateKey privateKey = (PrivateKey) keyStore.getKey("pss-rsa", null);
            // The public key comes in by unwrap rather than from the certificate, so the provider
            // verifies with an HSM public key.
            final PublicKey publicKey = (PublicKey) unwrapIntoHsm(provider, wrappingKey(keyStore, "pss-wrapping"),
                    jdkPublic.getEncoded(), "RSA", Cipher.PUBLIC_KEY);
            assertTrue(publicKey instanceof CloudHsmRsaPublicKey);

            // SHA-256 as the digest and as the MGF1 digest, with a 32-byte salt equal to the
            // digest length and trailer field 1.
            final PSSParameterSpec sha256 = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, PSSParameterSpec.TRAILER_FIELD_BC);
            final Signature signer = Signature.getInstance("RSASSA-PSS", provider);
            signer.setParameter(sha256);
            signer.initSign(privateKey);
            signer.update(message);
            final byte[] signature = signer.sign();
            // Verified first by the provider with the HSM key, then by the JDK with the original
            // public key; both must accept.
            assertTrue(verify(Signature.getInstance("RSASSA-PSS", provider), sha256, publicKey, message, signature));
            assertTrue(verify(Signature.getInstance("RSASSA-PSS"), sha256, jdkPublic, message, signature));
            final byte[] changed = message.clone();
            // Flipping the low bit of the second byte must make the same signature fail.
            changed[1] ^= 1;
            assertFalse(verify(Signature.getInstance("RSASSA-PSS", provider), sha256, publicKey, changed, signature));

            // The name fixes SHA-384, so no parameters are set; the JDK check below spells out the
            // expected settings: MGF1 with SHA-384 and a 48-byte salt.
            final Signature sha384 = Signature.getInstance("SHA384withRSA/PSS", provider);
            sha384.initSign(privateKey);
            sha384.update(message);
            final byte[] signed384 = sha384.sign();
            assertTrue(verify(Signature.getInstance("RSASSA-PSS"), new PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384, 48, PSSParameterSpec.TRAILER_FIELD_BC),
                    jdkPublic, message, signed384));
            // A second name for the same scheme must verify the signature made under
            // SHA384withRSA/PSS.
            assertTrue(verify(Signature.getInstance("SHA384withRSAandMGF1", provider), null, publicKey, message, signed384));
        }
    }

    /**
     * Every refused setting goes to the same Signature object, so the test also expects each
     * refusal to leave it usable for the valid setting at the end.
     */
    @Test
    void pssParameterErrorsAreRefused() throws Exception {
        final KeyStore fixture = KeyStoreTest.fixture();
        try (CloudHsmProvider provider = Providers.loggedIn("rsa-pss-errors");
             CloudHsmProvider other = Providers.loggedIn("rsa-pss-other")) {
            final KeyStore keyStore = KeyStoreTest.keyStore(provider);
            keyStore.setKeyEntry("pss-errors", fixture.getKey("rsa", KeyStoreTest.PASSWORD), KeyStoreTest.PASSWORD, fixture.getCertificateChain("rsa"));
            final PrivateKey privateKey = (PrivateKey) keyStore.getKey("pss-errors", null);
            final Signature pss = Signature.getInstance("RSASSA-PSS", provider);
            // Both null and a spec that is not a PSS spec are expected to be refused.
            assertThrows(InvalidAlgorithmParameterException.class, () -> pss.setParameter(null));
            assertThrows(InvalidAlgorithmParameterException.class, () -> pss.setParameter(MGF1ParameterSpec.SHA256));
            // The anonymous subclass reports a negative salt length that the PSSParameterSpec
            // constructor itself would refuse, so only the provider's own check can catch it.
            assertThrows(InvalidAlgorithmParameterException.class, () -> pss.setParameter(
                    new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, PSSParameterSpec.TRAILER_FIELD_BC) {
                        @Override
                        public int getSaltLength() {
                            return -1;
                        }
                    }));
            // Trailer field 2 is expected to be refused; the valid specs all use TRAILER_FIELD_BC,
            // which is 1.
            assertThrows(InvalidAlgorithmParameterException.class,
                    () -> pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 2)));
            assertThrows(InvalidAlgorithmParameterException.class,
                    () -> pss.setParameter(new PSSParameterSpec("SHA-256", "MGF2", MGF1ParameterSpec.SHA256, 32, PSSParameterSpec.TRAILER_FIELD_BC)));
            // An MGF1 digest that differs from the message digest (SHA-1 against SHA-256) is
            // expected to be refused.
            assertThrows(InvalidAlgorithmParameterException.class,
                    () -> pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, 32, PSSParameterSpec.TRAILER_FIELD_BC)));
            // This name fixes SHA-384, so a SHA-256 spec conflicts with it and is expected to be
            // refused.
            assertThrows(InvalidAlgorithmParameterException.class, () -> Signature.getInstance("SHA384withRSA/PSS", provider)
                    .setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, PSSParameterSpec.TRAILER_FIELD_BC)));

            // A salt length of 0 is accepted.
            pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 0, PSSParameterSpec.TRAILER_FIELD_BC));
            pss.initSign(privateKey);
            pss.update(new byte[10]);
            // After data has been fed, a parameter change is expected to be an
            // IllegalStateException rather than a parameter error, and sign() still succeeds
            // afterwards.
            assertThrows(IllegalStateException.class,
                    () -> pss.setParameter(new PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, 64, PSSParameterSpec.TRAILER_FIELD_BC)));
            pss.sign();

            // A key from one provider's cluster is expected to be refused by a provider on another
            // cluster.
            assertThrows(InvalidKeyException.class, () -> Signature.getInstance("RSASSA-PSS", other).initSign(privateKey));
        }
    }

    @Test
    void mldsaPublicKeysComeBackWithTheirEncoding() throws Exception {
        // Random key bytes: the test checks only that the encoding comes back unchanged, not that
        // it is a usable key.
        final byte[] raw = new byte[1312];
        new SecureRandom().nextBytes(raw);
        // The fixed 22-byte prefix followed by the raw bytes makes the whole encoding that the HSM
        // key must return.
        final byte[] spki = new byte[22 + raw.length];
        System.arraycopy(new byte[] {0x30, (byte) 0x82, 0x05, 0x32, 0x30, 0x0B, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01,
            0x65, 0x03, 0x04, 0x03, 0x11, 0x03, (byte) 0x82, 0x05, 0x21, 0x00}, 0, spki, 0, 22);
        System.arraycopy(raw, 0, spki, 22, raw.length);
        try (CloudHsmProvider provider = Providers.loggedIn("mldsa")) {
            final Key wrappingKey = wrappingKey(KeyStoreTest.keyStore(provider), "mldsa-wrapping");
            final Key key = unwrapIntoHsm(provider, wrappingKey, spki, "ML-DSA", Cipher.PUBLIC_KEY);
            // The unwrapped key must report ML-DSA, the X.509 format and exactly the bytes that
            // were wrapped.
            assertTrue(key instanceof CloudHsmMldsaPublicKey);
            assertEquals("ML-DSA", key.getAlgorithm());
            assertEquals("X.509", key.getFormat());
            assertArrayEquals(spki, key.getEncoded());
        }
    }
}
