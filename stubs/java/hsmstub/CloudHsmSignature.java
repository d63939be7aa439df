package hsmstub;

import com.amazonaws.cloudhsm.jce.jni.exception.KeyUsageException;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/** Stand-in for the native side of jni.CloudHsmSignature (see {@link Hsm}): JDK signatures keyed by HSM keys. */
final class CloudHsmSignature {
    private CloudHsmSignature() {
    }

    /** A JDK signature for signing (SIGN) or verifying (VERIFY) with an HSM key that allows it. */
    static Signature start(String algorithm, AlgorithmParameterSpec parameters, Hsm.HsmKey key, KeyAttribute use)
            throws GeneralSecurityException {
        if (!key.isTrue(use)) {
            throw new KeyUsageException("The key does not allow " + use + ".");
        }
        final Signature signature = Signature.getInstance(algorithm);
        if (parameters != null) {
            signature.setParameter(parameters);
        }
        if (use == KeyAttribute.SIGN) {
            signature.initSign((PrivateKey) key.material);
        } else {
            signature.initVerify((PublicKey) key.material);
        }
        return signature;
    }

    static void do_update(long signature, byte[] input) throws SignatureException {
        Hsm.get(signature, Signature.class).update(input);
    }

    static byte[] do_doFinal(long signature) throws SignatureException {
        return Hsm.get(signature, Signature.class).sign();
    }

    static void do_delete(long signature) {
        Hsm.free(signature);
    }
}
