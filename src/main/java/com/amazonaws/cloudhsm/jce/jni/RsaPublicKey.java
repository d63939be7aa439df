package com.amazonaws.cloudhsm.jce.jni;

/**
 * Native RSA public key decoded from its X.509 encoding.
 */
public final class RsaPublicKey {
    /** Not used: instances come from native code. */
    private RsaPublicKey() {}
    /** Destructor for RsaPublicKey. Calls the C++ native destructor. */
    public synchronized void delete() {
        // Clearing the handle after do_delete turns a later call, explicit or from finalize, into
        // a no-op. The synchronized modifier keeps two threads from freeing one handle.
        if (mNativeObj != 0) {
            do_delete(mNativeObj);
            mNativeObj = 0;
        }
    }
    /** Releases the native object if delete was not called. */
    @Override
    protected void finalize() throws Throwable {
        try {
            delete();
        }
        finally {
            super.finalize();
        }
    }
    /** Native destructor. */
    private static native void do_delete(long me);
    /** Takes ownership of a pointer returned by native code. */
    /*package*/ RsaPublicKey(InternalPointerMarker marker, long ptr) {
        assert marker == InternalPointerMarker.RAW_PTR;
        this.mNativeObj = ptr;
    }
    /** The native pointer, 0 once deleted. */
    /*package*/ /* const */ long mNativeObj;
}
