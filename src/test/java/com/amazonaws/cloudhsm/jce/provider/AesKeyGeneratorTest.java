/*
 * Exercises AES key generation through the standard KeyGenerator API with the provider. One test
 * checks the type of generated keys, finding them by label in the key store, and that their check
 * values differ. The other checks that bad sizes and bad parameter specs are refused. Each test
 * opens its own provider and closes it when it is done.
 */
package com.amazonaws.cloudhsm.jce.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyType;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

class AesKeyGeneratorTest {

    @Test
    void generatesAesKeysInTheHsm() throws Exception {
        try (CloudHsmProvider provider = Providers.loggedIn("aes-keygen")) {
            final KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
            generator.init(128);
            final SecretKey first = generator.generateKey();
            assertTrue(first instanceof AesKey);
            assertEquals("AES", first.getAlgorithm());

            // Re-initialising with an attribute spec sets label and size 192 for both keys
            // generated next; the count of 2 below holds only if no other key carries this label.
            generator.init(KeyStoreWithAttributesTest.spec(KeyAttribute.LABEL, "generated-aes", KeyAttribute.SIZE, 192));
            final SecretKey labelled = generator.generateKey();
            final SecretKey again = generator.generateKey();
            final KeyStoreWithAttributes keyStore = KeyStoreWithAttributes.getInstance("CloudHSM", provider);
            keyStore.load(null, null);
            assertEquals(2, keyStore.getKeys(KeyStoreWithAttributesTest.spec(KeyAttribute.LABEL, "generated-aes",
                    KeyAttribute.KEY_TYPE, KeyType.AES)).size());
            // Two keys from the same spec must still hold different values, which shows in their
            // check values.
            assertTrue(!java.util.Arrays.equals(AesWrapTest.kcv(labelled), AesWrapTest.kcv(again)));
        }
    }

    @Test
    void badSizesAndSpecsAreRefused() throws Exception {
        try (CloudHsmProvider provider = Providers.loggedIn("aes-keygen-errors")) {
            final KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
            // 100 is not an accepted AES size, and after this failed init the generator is left
            // uninitialised, so generateKey throws IllegalStateException.
            assertThrows(InvalidParameterException.class, () -> generator.init(100));
            assertThrows(IllegalStateException.class, generator::generateKey);
            assertThrows(InvalidAlgorithmParameterException.class,
                    () -> generator.init(new javax.crypto.spec.IvParameterSpec(new byte[16])));
            // An attribute spec is refused too when its SIZE value, here 64, is not an accepted
            // AES size.
            assertThrows(InvalidAlgorithmParameterException.class,
                    () -> generator.init(KeyStoreWithAttributesTest.spec(KeyAttribute.SIZE, 64)));
        }
    }
}
