package hsmstub;

import java.security.Signature;
import java.security.SignatureException;

/** Stand-in for the native side of jni.CloudHsmVerify (see {@link Hsm}). */
final class CloudHsmVerify {
    private CloudHsmVerify() {
    }

    static void do_update(long verify, byte[] input) throws SignatureException {
        Hsm.get(verify, Signature.class).update(input);
    }

    /** A signature that is not well formed does not verify either. */
    static boolean do_doFinal(long verify, byte[] signature) {
        try {
            return Hsm.get(verify, Signature.class).verify(signature);
        } catch (SignatureException e) {
            return false;
        }
    }

    static void do_delete(long verify) {
        Hsm.free(verify);
    }
}
