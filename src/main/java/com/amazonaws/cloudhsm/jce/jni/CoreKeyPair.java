package com.amazonaws.cloudhsm.jce.jni;

/**
 * Native handle to a generated public and private key pair.
 */
public final class CoreKeyPair {
    /** Not used: instances come from native code. */
    private CoreKeyPair() {}
    /** Native part of takePublicKey. */
    private static native long do_takePublicKey(long arg) throws Exception;
    /** Takes the public key out of the pair. */
    public final CoreKey takePublicKey() throws Exception {
        // The returned CoreKey owns the public key pointer and frees it in its own delete,
        // separately from this pair.
        final long ret = do_takePublicKey(mNativeObj);
        return new CoreKey(InternalPointerMarker.RAW_PTR, ret);
    }
    /** Native part of takePrivateKey. */
    private static native long do_takePrivateKey(long arg) throws Exception;
    /** Takes the private key out of the pair. */
    public final CoreKey takePrivateKey() throws Exception {
        // The returned CoreKey owns the private key pointer and frees it separately from this
        // pair.
        final long ret = do_takePrivateKey(mNativeObj);
        return new CoreKey(InternalPointerMarker.RAW_PTR, ret);
    }
    /** Destructor for CoreKeyPair. Calls the C++ native destructor. */
    public synchronized void delete() {
        // Zeroed after freeing, so delete followed by finalize frees only once.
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
    /*package*/ CoreKeyPair(InternalPointerMarker marker, long ptr) {
        // Checked only with assertions enabled; the pair owns ptr from here on.
        assert marker == InternalPointerMarker.RAW_PTR;
        this.mNativeObj = ptr;
    }
    /** The native pointer, 0 once deleted. */
    /*package*/ /* const */ long mNativeObj;
}
