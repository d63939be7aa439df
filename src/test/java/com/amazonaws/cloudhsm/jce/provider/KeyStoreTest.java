/*
 * Tests the provider's KeyStore: importing secret and private keys, certificate entries, deletion,
 * destruction, and the login that key operations need. fixture loads a PKCS12 resource of sample
 * keys with their certificates, and keyStore opens the provider's store with load(null, null).
 * aesKey makes a fresh random 256-bit key. The first test shows that stored keys remain visible to
 * a later provider, which is why each test uses its own aliases.
 */
package com.amazonaws.cloudhsm.jce.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.cloudhsm.jce.jni.exception.AuthenticationException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Collections;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class KeyStoreTest {
    /**
     * Password for both the PKCS12 fixture and the entries written to the provider's store.
     */
    static final char[] PASSWORD = "changeit".toCharArray();

    /** The PKCS12 fixture: RSA, EC and Ed25519 private keys, each with a self-signed certificate. */
    static KeyStore fixture() throws Exception {
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        // If the resource is missing, getResourceAsStream gives null and PKCS12 load then builds
        // an empty store, so fixture lookups would return null.
        try (InputStream in = KeyStoreTest.class.getResourceAsStream("/keys.p12")) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    static KeyStore keyStore(CloudHsmProvider provider) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("CloudHSM", provider);
        // The key store must be loaded before use; every test passes a null stream and password.
        keyStore.load(null, null);
        return keyStore;
    }

    static SecretKey aesKey() {
        final byte[] value = new byte[32];
        // 32 random bytes make an AES-256 key that differs on every call, so repeated imports
        // never share material.
        new SecureRandom().nextBytes(value);
        return new SecretKeySpec(value, "AES");
    }

    @Test
    void secretKeysAreImportedStoredAndFoundByAlias() throws Exception {
        try (CloudHsmProvider provider = Providers.loggedIn("keystore-secret")) {
            final KeyStore keyStore = keyStore(provider);
            keyStore.setKeyEntry("ks-aes", aesKey(), PASSWORD, null);
            // Only ks-aes is stored; ks-aes-unstored is added afterwards and never stored, which
            // the second session checks.
            keyStore.store(new ByteArrayOutputStream(), PASSWORD);
            keyStore.setKeyEntry("ks-aes-unstored", aesKey(), PASSWORD, null);

            final Key key = keyStore.getKey("ks-aes", null);
            assertTrue(key instanceof SecretKey);
            assertEquals("AES", key.getAlgorithm());
            assertTrue(Collections.list(keyStore.aliases()).contains("ks-aes"));
            // At least two because both aliases are present; keys stored earlier can add more.
            assertTrue(keyStore.size() >= 2);
            assertTrue(keyStore.containsAlias("ks-aes"));
            assertTrue(keyStore.isKeyEntry("ks-aes"));
            assertFalse(keyStore.containsAlias("ks-missing"));
        }
        // Stored keys outlive the session; keys that were never stored go with it.
        try (CloudHsmProvider provider = Providers.loggedIn("keystore-secret-2")) {
            final KeyStore keyStore = keyStore(provider);
            assertNotNull(keyStore.getKey("ks-aes", null));
            assertNull(keyStore.getKey("ks-aes-unstored", null));
        }
    }

    @Test
    void privateKeysAreImportedWithTheirChains() throws Exception {
        final KeyStore fixture = fixture();
        try (CloudHsmProvider provider = Providers.loggedIn("keystore-private")) {
            final KeyStore keyStore = keyStore(provider);
            for (String alias : new String[] {"rsa", "ec"}) {
                final Certificate[] chain = fixture.getCertificateChain(alias);
                // Each private key goes in with its chain, and the store must return that same
                // chain for the alias.
                keyStore.setKeyEntry("ks-" + alias, fixture.getKey(alias, PASSWORD), PASSWORD, chain);
                final Key key = keyStore.getKey("ks-" + alias, null);
                assertTrue(key instanceof PrivateKey);
                // Algorithm names are the alias in upper case, so rsa gives RSA and ec gives EC.
                assertEquals(alias.toUpperCase(), key.getAlgorithm());
                assertArrayEquals(chain, keyStore.getCertificateChain("ks-" + alias));
                assertTrue(keyStore.isKeyEntry("ks-" + alias));
            }
            // The store call keeps both private keys past this session.
            keyStore.store(new ByteArrayOutputStream(), PASSWORD);
        }
    }

    @Test
    void certificateEntriesAreSetFoundAndDeleted() throws Exception {
        final Certificate certificate = fixture().getCertificate("rsa");
        try (CloudHsmProvider provider = Providers.loggedIn("keystore-certificate")) {
            final KeyStore keyStore = keyStore(provider);
            keyStore.setCertificateEntry("ks-cert", certificate);
            assertEquals(certificate, keyStore.getCertificate("ks-cert"));
            assertTrue(keyStore.isCertificateEntry("ks-cert"));
            // getCertificateAlias finds the entry from the certificate alone.
            assertEquals("ks-cert", keyStore.getCertificateAlias(certificate));
            keyStore.setKeyEntry("ks-cert-key", aesKey(), PASSWORD, null);
            // deleteEntry refuses key entries; only the certificate entry is removed next.
            assertThrows(KeyStoreException.class, () -> keyStore.deleteEntry("ks-cert-key"));
            keyStore.deleteEntry("ks-cert");
            assertNull(keyStore.getCertificate("ks-cert"));
            assertFalse(keyStore.containsAlias("ks-cert"));
        }
    }

    @Test
    void badEntriesAreRefused() throws Exception {
        final KeyStore fixture = fixture();
        try (CloudHsmProvider provider = Providers.loggedIn("keystore-refusals")) {
            final KeyStore keyStore = keyStore(provider);
            keyStore.setKeyEntry("ks-taken", aesKey(), PASSWORD, null);
            // An alias already in use is refused, not overwritten.
            assertThrows(KeyStoreException.class, () -> keyStore.setKeyEntry("ks-taken", aesKey(), PASSWORD, null));
            // A secret key given a chain is refused and leaves no entry under its alias, as
            // checked at the end.
            assertThrows(KeyStoreException.class,
                    () -> keyStore.setKeyEntry("ks-chained", aesKey(), PASSWORD, fixture.getCertificateChain("rsa")));
            // A private key without a chain fails with IllegalArgumentException, not
            // KeyStoreException.
            assertThrows(IllegalArgumentException.class,
                    () -> keyStore.setKeyEntry("ks-unchained", fixture.getKey("rsa", PASSWORD), PASSWORD, null));
            assertFalse(keyStore.containsAlias("ks-chained"));
        }
    }

    @Test
    void destroyedKeysAreGone() throws Exception {
        try (CloudHsmProvider provider = Providers.loggedIn("keystore-destroy")) {
            final KeyStore keyStore = keyStore(provider);
            keyStore.setKeyEntry("ks-destroy", aesKey(), PASSWORD, null);
            final CloudHsmKey key = (CloudHsmKey) keyStore.getKey("ks-destroy", null);
            key.destroy();
            assertTrue(key.isDestroyed());
            // A second destroy on a destroyed key does not throw.
            key.destroy();
            // After destroy, the key store no longer returns a key for the alias.
            assertNull(keyStore.getKey("ks-destroy", null));
        }
    }

    @Test
    void keyOperationsNeedALogin() throws Exception {
        // Unlike loggedIn, Providers.provider gives a provider that has not logged in, so key
        // store calls fail until login.
        try (CloudHsmProvider provider = Providers.provider("keystore-no-login")) {
            final KeyStore keyStore = keyStore(provider);
            assertThrows(AuthenticationException.class, keyStore::aliases);
            assertThrows(AuthenticationException.class, () -> keyStore.setKeyEntry("ks-no-login", aesKey(), PASSWORD, null));
            // Logging in makes the same key store instance usable, and logout makes it fail again.
            provider.login(null, Providers.handler(Providers.USER, Providers.PASSWORD));
            keyStore.aliases();
            provider.logout();
            // The login check fails before any lookup, whether or not ks-aes exists.
            assertThrows(AuthenticationException.class, () -> keyStore.getKey("ks-aes", null));
        }
    }
}
