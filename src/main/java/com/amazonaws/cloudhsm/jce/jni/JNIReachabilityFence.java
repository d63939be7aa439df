package com.amazonaws.cloudhsm.jce.jni;

import java.lang.ref.Reference;

/**
 * Keeps wrapper objects reachable until a native call that got only their pointers has returned.
 */
/*package*/ final class JNIReachabilityFence {
    /** Not instantiable. */
    private JNIReachabilityFence() {}

    /** Keeps one object reachable up to this call. */
    static void reachabilityFence1(Object a) {
        // Without a fence, an object whose only remaining use is its pointer could be finalized,
        // and its native object freed, while native code still uses it.
        Reference.reachabilityFence(a);
    }

    /** Keeps two objects reachable up to this call. */
    static void reachabilityFence2(Object a, Object b) {
        Reference.reachabilityFence(a);
        Reference.reachabilityFence(b);
    }

    /** Keeps three objects reachable up to this call. */
    static void reachabilityFence3(Object a, Object b, Object c) {
        Reference.reachabilityFence(a);
        Reference.reachabilityFence(b);
        Reference.reachabilityFence(c);
    }
}
