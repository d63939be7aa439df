package com.amazonaws.cloudhsm.jce.jni;

import java.util.Optional;

/**
 * Native handle to a key held by the HSM.
 */
public final class CoreKey {
    /** Not used: instances come from native code. */
    private CoreKey() {}
    /** Native part of getEncoded. */
    private static native byte[] do_getEncoded(long key, long session) throws Exception;
    /** Returns the encoded key, if the key can be encoded. */
    public final Optional<byte[]> getEncoded(Session session) throws Exception {
        final byte[] ret = do_getEncoded(mNativeObj, session.mNativeObj);
        // Keeps session reachable until the native call returns, so its finalizer cannot free the
        // native session while it is in use.
        JNIReachabilityFence.reachabilityFence1(session);
        // A null, for a key that cannot be encoded, becomes an empty Optional.
        return Optional.ofNullable(ret);
    }
    /** Native part of getEncodedFormat. */
    private static native String do_getEncodedFormat(long key, long session) throws Exception;
    /** Returns the name of the encoding format, if the key can be encoded. */
    public final Optional<String> getEncodedFormat(Session session) throws Exception {
        final String ret = do_getEncodedFormat(mNativeObj, session.mNativeObj);
        // Same reason as in getEncoded: the session must outlive the native call.
        JNIReachabilityFence.reachabilityFence1(session);
        return Optional.ofNullable(ret);
    }
    /** Native part of isDestroyed. */
    private static native boolean do_isDestroyed(long arg);
    /** Returns whether the key has been destroyed. */
    public final boolean isDestroyed() {
        // Asks native code. Only delete zeroes mNativeObj, so a destroyed key still holds its
        // pointer.
        return do_isDestroyed(mNativeObj);
    }
    /** Destructor for CoreKey. Calls the C++ native destructor. */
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
    /*package*/ CoreKey(InternalPointerMarker marker, long ptr) {
        // Checked only with assertions enabled.
        assert marker == InternalPointerMarker.RAW_PTR;
        this.mNativeObj = ptr;
    }
    /** The native pointer, 0 once deleted. */
    /*package*/ /* const */ long mNativeObj;
}
