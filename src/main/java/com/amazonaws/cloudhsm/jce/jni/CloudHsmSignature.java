package com.amazonaws.cloudhsm.jce.jni;

/**
 * Native signing operation.
 */
public final class CloudHsmSignature {
    /** Not used: instances come from native code. */
    private CloudHsmSignature() {}
    /** Native part of update. */
    private static native void do_update(long arg, byte[] input) throws Exception;
    /** Adds data to sign. */
    public final void update(byte[] input) throws Exception {
        // Passes the current pointer as it is; after delete it is 0.
        do_update(mNativeObj, input);
    }
    /** Native part of doFinal. */
    private static native byte[] do_doFinal(long arg) throws Exception;
    /** Returns the signature of the data added. */
    public final byte[] doFinal() throws Exception {
        return do_doFinal(mNativeObj);
    }
    /** Destructor for CloudHsmSignature. Calls the C++ native destructor. */
    public synchronized void delete() {
        // Zeroed after freeing, so repeated delete or a later finalize does nothing.
        if (mNativeObj != 0) {
            do_delete(mNativeObj);
            mNativeObj = 0;
        }
    }
    /** Releases the native object if delete was not called. */
    @Override
    protected void finalize() throws Throwable {
        // Frees the native object if delete was never called; super.finalize runs even if that
        // throws.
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
    /*package*/ CloudHsmSignature(InternalPointerMarker marker, long ptr) {
        // Checked only with assertions enabled.
        assert marker == InternalPointerMarker.RAW_PTR;
        this.mNativeObj = ptr;
    }
    /** The native pointer, 0 once deleted. */
    /*package*/ /* const */ long mNativeObj;
}
