/*
 * Tests KeyStoreWithAttributes, which finds keys by attribute maps or by key reference instead of
 * by alias. spec and label are helpers that other tests share: spec builds a KeyAttributesMap from
 * alternating attribute and value arguments, and label reads a key's LABEL attribute. The tests
 * show that getKey returns null when nothing matches and throws when a spec matches several keys,
 * while getKeys returns every match.
 */
package com.amazonaws.cloudhsm.jce.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMap;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyReferenceSpec;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyType;

import java.security.Key;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class KeyStoreWithAttributesTest {

    static String label(Key key) {
        // Casts to CloudHsmKey, so only keys from this provider can be passed; the LABEL attribute
        // is read as a String.
        return ((CloudHsmKey) key).getSingleAttributeValue(new CoreAttribute(KeyAttribute.LABEL, ""), String.class);
    }

    static KeyAttributesMap spec(Object... pairs) throws Exception {
        final KeyAttributesMap map = new KeyAttributesMap();
        // Arguments come in pairs, with the attribute at even indices and its value after it. An
        // odd count makes pairs[i + 1] throw ArrayIndexOutOfBoundsException, and no arguments give
        // an empty map.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((KeyAttribute) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    void keysAreFoundByAttributesAndByReference() throws Exception {
        try (CloudHsmProvider provider = Providers.loggedIn("ksa-cluster")) {
            // Lookup by provider name needs the provider registered, so it is added here and
            // removed in finally to keep it off the JVM-wide list after this lookup.
            Security.addProvider(provider);
            final KeyStoreWithAttributes keyStore;
            try {
                keyStore = KeyStoreWithAttributes.getInstance("CloudHSM", "ksa-cluster");
            } finally {
                Security.removeProvider("ksa-cluster");
            }
            keyStore.load(null, null);
            keyStore.setKeyEntry("ksa-one", KeyStoreTest.aesKey(), KeyStoreTest.PASSWORD, null);
            keyStore.setKeyEntry("ksa-two", KeyStoreTest.aesKey(), KeyStoreTest.PASSWORD, null);
            // A 20-byte HmacSHA256 key comes back with the algorithm GenericSecret.
            keyStore.setKeyEntry("ksa-generic", new SecretKeySpec(new byte[20], "HmacSHA256"), KeyStoreTest.PASSWORD, null);

            final Key one = keyStore.getKey(spec(KeyAttribute.LABEL, "ksa-one", KeyAttribute.KEY_TYPE, KeyType.AES));
            assertEquals("AES", one.getAlgorithm());
            assertEquals("ksa-one", label(one));
            // A matching label with the wrong key type gives null.
            assertNull(keyStore.getKey(spec(KeyAttribute.LABEL, "ksa-one", KeyAttribute.KEY_TYPE, KeyType.RSA)));
            assertEquals("GenericSecret", keyStore.getKey(spec(KeyAttribute.LABEL, "ksa-generic")).getAlgorithm());

            final List<String> aesLabels = keyStore.getKeys(spec(KeyAttribute.KEY_TYPE, KeyType.AES)).stream()
                    .map(KeyStoreWithAttributesTest::label).collect(Collectors.toList());
            assertTrue(aesLabels.containsAll(List.of("ksa-one", "ksa-two")), aesLabels.toString());
            assertTrue(!aesLabels.contains("ksa-generic"));
            // KEY_TYPE AES alone matches at least two keys, and getKey refuses more than one
            // match.
            assertThrows(InvalidKeySpecException.class, () -> keyStore.getKey(spec(KeyAttribute.KEY_TYPE, KeyType.AES)));

            // The reference hsmstub.Hsm.keyReference gives for ksa-two must resolve to that key,
            // and getKeys returns exactly one key for it.
            final Key byReference = keyStore.getKey(new KeyReferenceSpec(hsmstub.Hsm.keyReference("ksa-two")));
            assertEquals("ksa-two", label(byReference));
            // An unknown reference gives null.
            assertNull(keyStore.getKey(new KeyReferenceSpec(-1)));
            assertEquals(1, keyStore.getKeys(new KeyReferenceSpec(hsmstub.Hsm.keyReference("ksa-two"))).size());
        }
    }

    @Test
    void getInstanceAndSpecErrors() throws Exception {
        try (CloudHsmProvider provider = Providers.loggedIn("ksa-errors")) {
            final KeyStoreWithAttributes keyStore = KeyStoreWithAttributes.getInstance("CloudHSM", provider);
            keyStore.load(null, null);
            // The PKCS12 type and the JDK's SUN provider are both refused with KeyStoreException.
            assertThrows(KeyStoreException.class, () -> KeyStoreWithAttributes.getInstance("PKCS12", provider));
            assertThrows(KeyStoreException.class, () -> KeyStoreWithAttributes.getInstance("CloudHSM", Security.getProvider("SUN")));
            assertThrows(InvalidKeySpecException.class, () -> keyStore.getKey(null));
            // A null spec and a standard X509EncodedKeySpec both give InvalidKeySpecException.
            assertThrows(InvalidKeySpecException.class, () -> keyStore.getKeys(new java.security.spec.X509EncodedKeySpec(new byte[1])));
        }
    }
}
