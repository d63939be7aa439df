/*
 * Runs a command-line demonstration of the HSM-backed provider from start to finish. It opens a
 * provider from a configuration path, logs in through a callback handler, and prints the device
 * and service list. It then drives standard JCE classes through that provider in a fixed order:
 * keystore import and lookup, AES key generation with wrap and unwrap, Ed25519 signing, and
 * RSA-PSS signing. Later steps reuse keys and the same Cipher object from earlier steps.
 */
package example;

import com.amazonaws.cloudhsm.jce.provider.CloudHsmProvider;
import com.amazonaws.cloudhsm.jce.provider.KeyStoreWithAttributes;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Example program: starts the provider from a configuration file, logs in, shows the device and
 * the registered services, imports, generates, wraps and unwraps keys, signs and verifies, and
 * closes the provider.
 *
 * Arguments: configuration file, crypto user name, password.
 */
public final class ProviderExample {
    /**
     * Hidden so the class, which holds only static methods, cannot be instantiated.
     */
    private ProviderExample() {
    }

    public static void main(String[] args) throws Exception {
        // Reads args[0], args[1] and args[2] directly, so fewer than three arguments throws
        // ArrayIndexOutOfBoundsException. Try-with-resources closes the provider when the block
        // ends, including when a step throws.
        try (CloudHsmProvider provider = new CloudHsmProvider(args[0])) {
            // The null first argument is passed through as is; the handler supplies the user name
            // and password when the provider asks for them.
            provider.login(null, credentials(args[1], args[2].toCharArray()));
            System.out.println("Device: " + provider.getInfo());
            for (Provider.Service service : provider.getServices()) {
                System.out.println("Service: " + service.getType() + " " + service.getAlgorithm());
            }

            // Import an AES key made by the JDK into the HSM, store it, and find it again.
            final char[] password = "changeit".toCharArray();
            // A KeyStore must be loaded before use or its other methods throw KeyStoreException,
            // so load(null, null) starts it empty.
            final KeyStore keyStore = KeyStore.getInstance(CloudHsmProvider.CLOUDHSM_KEYSTORE_TYPE, provider);
            keyStore.load(null, null);
            final KeyGenerator jdkAes = KeyGenerator.getInstance("AES");
            jdkAes.init(256);
            final Key jdkAesKey = jdkAes.generateKey();
            // The chain is null because a secret key has no certificates.
            keyStore.setKeyEntry("example-aes", jdkAesKey, password, null);
            final ByteArrayOutputStream stored = new ByteArrayOutputStream();
            // Writes to memory only, so the printed size is all the output there is.
            keyStore.store(stored, password);
            System.out.println("Stored the key store (" + stored.size() + " bytes), aliases: " + Collections.list(keyStore.aliases()));
            // The null password is passed unchanged to this provider's getKey.
            final Key byAlias = keyStore.getKey("example-aes", null);
            System.out.println("Found by alias: " + byAlias.getAlgorithm() + " key " + byAlias.getClass().getSimpleName());
            final KeyStoreWithAttributes withAttributes = KeyStoreWithAttributes.getInstance(CloudHsmProvider.CLOUDHSM_KEYSTORE_TYPE, provider);
            withAttributes.load(null, null);
            final KeyAttributesMap byLabel = new KeyAttributesMap();
            // Searches by the same string that was used as the alias above.
            byLabel.put(KeyAttribute.LABEL, "example-aes");
            final Key byAttributes = withAttributes.getKey(byLabel);
            System.out.println("Found by attributes: " + byAttributes.getAlgorithm() + " key " + byAttributes.getClass().getSimpleName());

            // Generate an AES key in the HSM, wrap the imported key with it, and unwrap it into a new HSM key.
            final KeyGenerator hsmAes = KeyGenerator.getInstance("AES", provider);
            hsmAes.init(256);
            final Key wrappingKey = hsmAes.generateKey();
            System.out.println("Generated: " + wrappingKey.getAlgorithm() + " key " + wrappingKey.getClass().getSimpleName());
            final Cipher wrapper = Cipher.getInstance("AESWrap/ECB/PKCS5Padding", provider);
            // The 256-bit key generated in the HSM becomes the wrapping key for the imported key.
            wrapper.init(Cipher.WRAP_MODE, wrappingKey);
            final byte[] wrapped = wrapper.wrap(byAlias);
            System.out.println("Wrapped the imported key: " + wrapped.length + " bytes");
            // The same Cipher must be re-initialised to switch from WRAP_MODE to UNWRAP_MODE.
            wrapper.init(Cipher.UNWRAP_MODE, wrappingKey);
            // Produces a new key object from the wrapped bytes rather than returning byAlias.
            final Key unwrapped = wrapper.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
            System.out.println("Unwrapped: " + unwrapped.getAlgorithm() + " key " + unwrapped.getClass().getSimpleName());

            // Generate an Ed25519 key pair in the HSM, sign a message and verify the signature.
            final byte[] message = "Hello from the HSM".getBytes(StandardCharsets.UTF_8);
            final KeyPair ed25519 = KeyPairGenerator.getInstance("Ed25519", provider).generateKeyPair();
            // Separate Signature objects are used, one initialised for signing and one for
            // verifying.
            final Signature signer = Signature.getInstance("Ed25519", provider);
            signer.initSign(ed25519.getPrivate());
            signer.update(message);
            final byte[] edSignature = signer.sign();
            final Signature verifier = Signature.getInstance("Ed25519", provider);
            verifier.initVerify(ed25519.getPublic());
            verifier.update(message);
            System.out.println("Ed25519 signature (" + edSignature.length + " bytes) verified: " + verifier.verify(edSignature));

            // Bring a JDK RSA key pair into the HSM by unwrapping it with the imported AES key, then sign
            // with SHA256withRSA/PSS in the HSM and verify with the HSM and with the JDK.
            final KeyPairGenerator jdkRsa = KeyPairGenerator.getInstance("RSA");
            jdkRsa.initialize(2048);
            final KeyPair rsa = jdkRsa.generateKeyPair();
            // This JDK-side cipher encrypts with jdkAesKey, whose material was stored under the
            // alias. That is why the HSM can undo the encryption at the next steps with byAlias.
            final Cipher jdkWrap = Cipher.getInstance("AES/KW/PKCS5Padding");
            // The cipher is initialised once because JCE resets it to this state after each
            // doFinal, so the two doFinal calls below each start fresh.
            jdkWrap.init(Cipher.ENCRYPT_MODE, jdkAesKey);
            // Re-initialised because the wrapper was last set up with wrappingKey, and unwrapping
            // here needs byAlias.
            wrapper.init(Cipher.UNWRAP_MODE, byAlias);
            // The JDK RSA private key encodes as PKCS#8 and the public key as X.509, and these are
            // the bytes being encrypted.
            final Key hsmRsaPrivate = wrapper.unwrap(jdkWrap.doFinal(rsa.getPrivate().getEncoded()), "RSA", Cipher.PRIVATE_KEY);
            wrapper.init(Cipher.UNWRAP_MODE, byAlias);
            final Key hsmRsaPublic = wrapper.unwrap(jdkWrap.doFinal(rsa.getPublic().getEncoded()), "RSA", Cipher.PUBLIC_KEY);
            final Signature pssSigner = Signature.getInstance("SHA256withRSA/PSS", provider);
            // unwrap returns a plain Key, so a cast is needed for initSign and initVerify.
            pssSigner.initSign((PrivateKey) hsmRsaPrivate);
            pssSigner.update(message);
            final byte[] pssSignature = pssSigner.sign();
            final Signature pssVerifier = Signature.getInstance("SHA256withRSA/PSS", provider);
            pssVerifier.initVerify((PublicKey) hsmRsaPublic);
            pssVerifier.update(message);
            final Signature jdkVerifier = Signature.getInstance("RSASSA-PSS");
            // The JDK verifier needs explicit PSS parameters: SHA-256, MGF1 with SHA-256, a
            // 32-byte salt (the SHA-256 digest length) and trailer field 1. If they differ from
            // the signer's, verify returns false.
            jdkVerifier.setParameter(new PSSParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA256, 32, PSSParameterSpec.TRAILER_FIELD_BC));
            // Checks the HSM's signature against the original JDK public key rather than the
            // unwrapped copy.
            jdkVerifier.initVerify(rsa.getPublic());
            jdkVerifier.update(message);
            // For a 2048-bit key the printed signature length is 2048 / 8 = 256 bytes.
            System.out.println("SHA256withRSA/PSS signature (" + pssSignature.length + " bytes) verified: "
                    + pssVerifier.verify(pssSignature) + ", by the JDK: " + jdkVerifier.verify(pssSignature));
            // Logs out explicitly before try-with-resources closes the provider.
            provider.logout();
        }
    }

    /** A handler that answers the provider's name and password callbacks. */
    private static CallbackHandler credentials(String user, char[] password) {
        // The lambda captures the password array itself, so changes to that array after this call
        // are visible to the handler.
        return callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(user);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password);
                } else {
                    // Any callback other than a name or password callback is rejected, so the
                    // provider sees an UnsupportedCallbackException.
                    throw new UnsupportedCallbackException(callback);
                }
            }
        };
    }
}
