package hsmstub;

/** Stand-in for the native side of jni.CoreKeyPair (see {@link Hsm}): the public and private key handles. */
final class CoreKeyPair {
    private CoreKeyPair() {
    }

    static long do_takePublicKey(long pair) {
        return take(pair, 0);
    }

    static long do_takePrivateKey(long pair) {
        return take(pair, 1);
    }

    /** Hands a key handle over to the caller; the pair no longer holds it. */
    private static long take(long pair, int index) {
        final long[] keys = Hsm.get(pair, long[].class);
        final long key = keys[index];
        keys[index] = 0;
        return key;
    }

    static void do_delete(long pair) {
        for (long key : Hsm.get(pair, long[].class)) {
            Hsm.free(key);
        }
        Hsm.free(pair);
    }
}
