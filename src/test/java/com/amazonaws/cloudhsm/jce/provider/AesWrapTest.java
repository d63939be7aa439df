/*
 * Exercises the provider's AES key-wrap ciphers in two forms, PKCS5 padding and zero padding,
 * against keys held in the HSM. Each test opens its own provider through Providers.loggedIn and
 * closes it with try-with-resources. Keys come either from generate, which builds a KeyGenerator
 * from an attribute map, or from the provider's key store, which imports raw or PKCS12 fixture
 * keys. Round trips are checked by comparing the key check values the HSM reports, so no key bytes
 * have to leave the HSM. A separate test compares wrapped bytes with the JDK's own KW and KWP
 * ciphers.
 */
package com.amazonaws.cloudhsm.jce.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.cloudhsm.jce.jni.exception.KeyUsageException;
import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.spec.IvUnwrapKeySpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class AesWrapTest {
    /**
     * Transformation for wrapping with PKCS5 padding; the known-answer test shows its output
     * equals the JDK's AES/KW/PKCS5Padding for the same key and IV.
     */
    static final String PKCS5 = "AESWrap/ECB/PKCS5Padding";
    /**
     * Transformation for wrapping with zero padding; its output matches the JDK's
     * AES/KWP/NoPadding when neither side is given an IV.
     */
    static final String ZERO = "AESWrap/ECB/ZeroPadding";

    /** The key check value the HSM reports for a key. */
    static byte[] kcv(Key key) {
        // Casts to CloudHsmKey, so only keys from this provider can be passed. Equal check values
        // on two keys are how the tests show they hold the same material.
        return ((CloudHsmKey) key).getSingleAttributeValue(new CoreAttribute(KeyAttribute.KCV, new byte[0]), byte[].class);
    }

    static SecretKey generate(CloudHsmProvider provider, Object... attributes) throws Exception {
        final KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
        // The varargs are alternating KeyAttribute and value pairs, forwarded unchanged to the
        // shared spec helper.
        generator.init(KeyStoreWithAttributesTest.spec(attributes));
        return generator.generateKey();
    }

    static byte[] wrap(String transformation, Key wrappingKey, Key key, CloudHsmProvider provider) throws Exception {
        final Cipher cipher = Cipher.getInstance(transformation, provider);
        // Initialised without parameters; when exact bytes matter, the known-answer test builds
        // its own cipher with a fixed IV instead.
        cipher.init(Cipher.WRAP_MODE, wrappingKey);
        return cipher.wrap(key);
    }

    @Test
    void wrapsAndUnwrapsSecretAndPrivateKeys() throws Exception {
        try (CloudHsmProvider provider = Providers.loggedIn("aes-wrap")) {
            final SecretKey wrappingKey = generate(provider, KeyAttribute.SIZE, 256);
            final SecretKey aes = generate(provider, KeyAttribute.SIZE, 128);
            final KeyStore keyStore = KeyStoreTest.keyStore(provider);
            final KeyStore fixture = KeyStoreTest.fixture();
            // The fixture's RSA private key is imported through the key store so it exists in the
            // HSM and can be wrapped. The chain is required, since the key store refuses a private
            // key without one.
            keyStore.setKeyEntry("wrap-rsa", fixture.getKey("rsa", KeyStoreTest.PASSWORD), KeyStoreTest.PASSWORD,
                    fixture.getCertificateChain("rsa"));
            final Key rsa = keyStore.getKey("wrap-rsa", null);

            final byte[] wrappedAes = wrap(PKCS5, wrappingKey, aes, provider);
            final Cipher unwrapper = Cipher.getInstance(PKCS5, provider);
            // The attribute map given in UNWRAP_MODE sets the label of the unwrapped key, which is
            // checked two lines down.
            unwrapper.init(Cipher.UNWRAP_MODE, wrappingKey, KeyStoreWithAttributesTest.spec(KeyAttribute.LABEL, "unwrapped-aes"));
            final Key unwrappedAes = unwrapper.unwrap(wrappedAes, "AES", Cipher.SECRET_KEY);
            assertTrue(unwrappedAes instanceof AesKey);
            assertArrayEquals(kcv(aes), kcv(unwrappedAes));
            assertEquals("unwrapped-aes", KeyStoreWithAttributesTest.label(unwrappedAes));

            final byte[] wrappedRsa = wrap(PKCS5, wrappingKey, rsa, provider);
            // The same unwrapper is reused without a new init; the key type comes from the
            // algorithm name and Cipher.PRIVATE_KEY.
            final Key unwrappedRsa = unwrapper.unwrap(wrappedRsa, "RSA", Cipher.PRIVATE_KEY);
            assertTrue(unwrappedRsa instanceof PrivateKey);
            assertArrayEquals(kcv(rsa), kcv(unwrappedRsa));

            final byte[] zeroPadded = wrap(ZERO, wrappingKey, aes, provider);
            final Cipher zeroUnwrapper = Cipher.getInstance(ZERO, provider);
            // Zero-padded blobs are unwrapped with an IvUnwrapKeySpec, which carries an IV
            // together with the attribute map for the new key.
            zeroUnwrapper.init(Cipher.UNWRAP_MODE, wrappingKey,
                    new IvUnwrapKeySpec(new IvParameterSpec(new byte[] {(byte) 0xA6, 0x59, 0x59, (byte) 0xA6}),
                            KeyStoreWithAttributesTest.spec(KeyAttribute.LABEL, "unwrapped-zero")));
            assertArrayEquals(kcv(aes), kcv(zeroUnwrapper.unwrap(zeroPadded, "AES", Cipher.SECRET_KEY)));
        }
    }

    @Test
    void wrapsAKnownKeyToTheBytesTheJdkGives() throws Exception {
        // Fixed key values make the wrapped output deterministic, so it can be compared byte for
        // byte with the JDK.
        final byte[] wrappingValue = new byte[16];
        final byte[] keyValue = new byte[24];
        for (int i = 0; i < keyValue.length; i++) {
            keyValue[i] = (byte) i;
            // The loop runs 24 times, so i from 16 to 23 overwrites the first 8 wrapping bytes.
            // Index 0 ends as 0xF0 - 16 = 0xE0 and index 7 as 0xD9, while indices 8 to 15 keep
            // 0xE8 down to 0xE1.
            wrappingValue[i % 16] = (byte) (0xF0 - i);
        }
        final byte[] iv = {1, 2, 3, 4, 5, 6, 7, 8};
        try (CloudHsmProvider provider = Providers.loggedIn("aes-wrap-known")) {
            final KeyStore keyStore = KeyStoreTest.keyStore(provider);
            // The raw values are imported through the key store so the HSM holds exactly the bytes
            // the JDK ciphers use below.
            keyStore.setKeyEntry("known-wrapping", new SecretKeySpec(wrappingValue, "AES"), KeyStoreTest.PASSWORD, null);
            keyStore.setKeyEntry("known-key", new SecretKeySpec(keyValue, "AES"), KeyStoreTest.PASSWORD, null);
            final Key wrappingKey = keyStore.getKey("known-wrapping", null);

            final Cipher cipher = Cipher.getInstance(PKCS5, provider);
            cipher.init(Cipher.WRAP_MODE, wrappingKey, new IvParameterSpec(iv));
            final byte[] wrapped = cipher.wrap(keyStore.getKey("known-key", null));
            assertArrayEquals(iv, cipher.getIV());

            final Cipher jdk = Cipher.getInstance("AES/KW/PKCS5Padding");
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(wrappingValue, "AES"), new IvParameterSpec(iv));
            // On both sides PKCS5 padding grows the 24-byte key to 32 bytes before wrapping, so
            // equal output shows the provider pads and wraps the same way.
            assertArrayEquals(jdk.doFinal(keyValue), wrapped);

            final Cipher jdkZero = Cipher.getInstance("AES/KWP/NoPadding");
            // No IV is given on either side, so this comparison ties the zero-padded wrap to the
            // KWP default.
            jdkZero.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(wrappingValue, "AES"));
            assertArrayEquals(jdkZero.doFinal(keyValue), wrap(ZERO, wrappingKey, keyStore.getKey("known-key", null), provider));
        }
    }

    @Test
    void wrapRulesAreEnforced() throws Exception {
        try (CloudHsmProvider provider = Providers.loggedIn("aes-wrap-errors")) {
            final SecretKey wrappingKey = generate(provider, KeyAttribute.SIZE, 256);
            final SecretKey notExtractable = generate(provider, KeyAttribute.SIZE, 256, KeyAttribute.EXTRACTABLE, false);
            final SecretKey noWrap = generate(provider, KeyAttribute.SIZE, 256, KeyAttribute.WRAP, false);
            // A key marked not extractable cannot be wrapped.
            assertThrows(KeyUsageException.class, () -> wrap(PKCS5, wrappingKey, notExtractable, provider));
            // A wrapping key whose WRAP attribute is false cannot wrap anything, not even an
            // extractable key.
            assertThrows(KeyUsageException.class, () -> wrap(PKCS5, noWrap, wrappingKey, provider));

            final Cipher cipher = Cipher.getInstance(PKCS5, provider);
            // An IvUnwrapKeySpec is refused in WRAP_MODE.
            assertThrows(InvalidAlgorithmParameterException.class, () -> cipher.init(Cipher.WRAP_MODE, wrappingKey,
                    new IvUnwrapKeySpec(new IvParameterSpec(new byte[8]), KeyStoreWithAttributesTest.spec())));
            // WRAP false limits noWrap as a wrapping key, not as a key being wrapped, so this wrap
            // succeeds.
            final byte[] wrapped = wrap(PKCS5, wrappingKey, noWrap, provider);
            cipher.init(Cipher.UNWRAP_MODE, wrappingKey);
            // An unwrap target algorithm the provider does not support gives
            // NoSuchAlgorithmException, and the same cipher refuses ENCRYPT_MODE outright.
            assertThrows(NoSuchAlgorithmException.class, () -> cipher.unwrap(wrapped, "Blowfish", Cipher.SECRET_KEY));
            assertThrows(UnsupportedOperationException.class, () -> cipher.init(Cipher.ENCRYPT_MODE, wrappingKey));
        }
    }
}
