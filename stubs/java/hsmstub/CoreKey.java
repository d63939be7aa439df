package hsmstub;

import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;

import java.security.PrivateKey;

/** Stand-in for the native side of jni.CoreKey (see {@link Hsm}). */
final class CoreKey {
    private CoreKey() {
    }

    static boolean do_isDestroyed(long key) {
        return Hsm.get(key, Hsm.HsmKey.class).destroyed;
    }

    /** The PKCS #8 encoding of an EXTRACTABLE private key; none for any other key. */
    static byte[] do_getEncoded(long key, long session) {
        Hsm.loggedIn(session);
        final Hsm.HsmKey hsmKey = Hsm.get(key, Hsm.HsmKey.class);
        return exportable(hsmKey) ? hsmKey.material.getEncoded() : null;
    }

    static String do_getEncodedFormat(long key, long session) {
        Hsm.loggedIn(session);
        final Hsm.HsmKey hsmKey = Hsm.get(key, Hsm.HsmKey.class);
        return exportable(hsmKey) ? hsmKey.material.getFormat() : null;
    }

    private static boolean exportable(Hsm.HsmKey key) {
        return key.material instanceof PrivateKey && key.isTrue(KeyAttribute.EXTRACTABLE);
    }

    static void do_delete(long key) {
        Hsm.free(key);
    }
}
