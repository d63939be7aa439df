package hsmstub;

/** Stand-in for the native side of jni.CoreKey (see {@link Hsm}). */
final class CoreKey {
    private CoreKey() {
    }

    static boolean do_isDestroyed(long key) {
        return Hsm.get(key, Hsm.HsmKey.class).destroyed;
    }

    static void do_delete(long key) {
        Hsm.free(key);
    }
}
