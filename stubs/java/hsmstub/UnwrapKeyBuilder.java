package hsmstub;

import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyType;
import com.amazonaws.cloudhsm.jce.provider.attributes.ObjectClassType;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.Cipher;

/** Stand-in for the native side of jni.UnwrapKeyBuilder (see {@link Hsm}). */
final class UnwrapKeyBuilder {
    private UnwrapKeyBuilder() {
    }

    /** The key to create: its attributes, type and object class, and the wrap to undo. */
    static final class Unwrap {
        final Hsm.Template template;
        final ObjectClassType objectClass;
        final CloudHsmCipher.Wrap wrap;

        Unwrap(Hsm.Template template, ObjectClassType objectClass, CloudHsmCipher.Wrap wrap) {
            this.template = template;
            this.objectClass = objectClass;
            this.wrap = wrap;
        }
    }

    static void do_addAttribute(long builder, CoreAttribute attribute) {
        Hsm.get(builder, Unwrap.class).template.add(attribute);
    }

    static long do_unwrap(long builder, long unwrappingKey, byte[] wrappedKey) throws GeneralSecurityException {
        final Unwrap unwrap = Hsm.get(builder, Unwrap.class);
        // The wrapped key is decrypted in the JVM, so the plain key bytes exist in process memory,
        // unlike CloudHSM, which unwraps inside the HSM.
        final byte[] encoded = unwrap.wrap.cipher(Cipher.DECRYPT_MODE, Hsm.get(unwrappingKey, Hsm.HsmKey.class), KeyAttribute.UNWRAP)
                .doFinal(wrappedKey);
        return Hsm.createKey(unwrap.template, unwrap.objectClass, decode(unwrap.template.keyType, unwrap.objectClass, encoded));
    }

    /** The key from its wrapped form: raw secret, PKCS #8 private or X.509 public encoding. */
    private static Key decode(KeyType keyType, ObjectClassType objectClass, byte[] encoded) throws GeneralSecurityException {
        if (objectClass == ObjectClassType.SECRET_KEY) {
            return Hsm.secretKey(keyType, encoded);
        }
        if (keyType == KeyType.MLDSA && objectClass == ObjectClassType.PUBLIC_KEY) {
            return MldsaPublicKey.fromSubjectPublicKeyInfo(encoded);
        }
        for (String algorithm : keyType == KeyType.RSA ? List.of("RSA") : keyType == KeyType.EC ? List.of("EC", "Ed25519") : List.<String>of()) {
            try {
                final KeyFactory factory = KeyFactory.getInstance(algorithm);
                return objectClass == ObjectClassType.PRIVATE_KEY ? factory.generatePrivate(new PKCS8EncodedKeySpec(encoded))
                        : factory.generatePublic(new X509EncodedKeySpec(encoded));
            } catch (InvalidKeySpecException e) {
                // not a key of this algorithm; try the next
            }
        }
        throw Hsm.invalid("The unwrapped bytes are not a " + keyType + " " + objectClass + ".");
    }

    static void do_delete(long builder) {
        Hsm.free(builder);
    }
}
