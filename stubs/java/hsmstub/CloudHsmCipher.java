package hsmstub;

import com.amazonaws.cloudhsm.jce.jni.exception.AesWrapInvalidParameterException;
import com.amazonaws.cloudhsm.jce.jni.exception.KeyUsageException;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/** Stand-in for the native side of jni.CloudHsmCipher (see {@link Hsm}): AES key wrap. */
final class CloudHsmCipher {
    private CloudHsmCipher() {
    }

    /** An AES key wrap: the JDK transformation that does it, and the IV if the caller gave one. */
    static final class Wrap {
        final String transformation;
        final byte[] iv;

        Wrap(String transformation, byte[] iv) {
            this.transformation = transformation;
            this.iv = iv;
        }

        /** The JDK cipher for this wrap, keyed by an HSM key that must allow the given use. */
        Cipher cipher(int mode, Hsm.HsmKey key, KeyAttribute use) throws GeneralSecurityException {
            if (!key.isTrue(use) || !"AES".equals(key.material.getAlgorithm())) {
                throw new KeyUsageException("The key is not an AES key that allows " + use + ".");
            }
            final Cipher cipher = Cipher.getInstance(transformation);
            try {
                cipher.init(mode, key.material, iv == null ? null : new IvParameterSpec(iv));
            } catch (InvalidAlgorithmParameterException e) {
                throw new AesWrapInvalidParameterException(e.getMessage());
            }
            return cipher;
        }
    }

    static byte[] do_cloneIv(long cipher) {
        final byte[] iv = Hsm.get(cipher, Wrap.class).iv;
        return iv == null ? null : iv.clone();
    }

    static byte[] do_wrap(long cipher, long wrappingKey, long keyToWrap) throws GeneralSecurityException {
        final Hsm.HsmKey key = Hsm.get(keyToWrap, Hsm.HsmKey.class);
        if (!key.isTrue(KeyAttribute.EXTRACTABLE)) {
            throw new KeyUsageException("The key to wrap is not EXTRACTABLE.");
        }
        return Hsm.get(cipher, Wrap.class).cipher(Cipher.ENCRYPT_MODE, Hsm.get(wrappingKey, Hsm.HsmKey.class), KeyAttribute.WRAP)
                .doFinal(key.material.getEncoded());
    }

    static void do_delete(long cipher) {
        Hsm.free(cipher);
    }
}
