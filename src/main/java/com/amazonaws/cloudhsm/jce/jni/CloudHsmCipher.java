package com.amazonaws.cloudhsm.jce.jni;

import java.util.Optional;

/**
 * Native cipher operation: encryption, decryption or key wrapping.
 */
public final class CloudHsmCipher {
    /** Not used: instances come from native code. */
    private CloudHsmCipher() {}
    /** Native part of cloneIv. */
    private static native byte[] do_cloneIv(long arg);
    /** Returns a copy of the IV, if the operation has one. */
    public final Optional<byte[]> cloneIv() {
        // A null from native code becomes an empty Optional, not an empty array.
        final byte[] ret = do_cloneIv(mNativeObj);
        return Optional.ofNullable(ret);
    }
    /** Native part of getBlockSize. */
    private static native int do_getBlockSize(long arg);
    /** Returns the block size in bytes. */
    public final int getBlockSize() {
        return do_getBlockSize(mNativeObj);
    }
    /** Native part of getOutputSize. */
    private static native int do_getOutputSize(long arg, int inputLength, boolean isFinal) throws Exception;
    /** Returns the output size for the next update, or for doFinal if isFinal is true. */
    public final int getOutputSize(int inputLength, boolean isFinal) throws Exception {
        return do_getOutputSize(mNativeObj, inputLength, isFinal);
    }
    /** Native part of update. */
    private static native byte[] do_update(long arg, byte[] input) throws Exception;
    /** Processes more input; returns the output produced, if any. */
    public final Optional<byte[]> update(byte[] input) throws Exception {
        // A null from native code means no output and becomes an empty Optional.
        final byte[] ret = do_update(mNativeObj, input);
        return Optional.ofNullable(ret);
    }
    /** Native part of doFinal. */
    private static native byte[] do_doFinal(long arg, byte[] input) throws Exception;
    /** Processes the last input and finishes; returns the output produced, if any. */
    public final Optional<byte[]> doFinal(byte[] input) throws Exception {
        final byte[] ret = do_doFinal(mNativeObj, input);
        return Optional.ofNullable(ret);
    }
    /** Native part of wrap. */
    private static native byte[] do_wrap(long arg, long wrappingKey, long keyToWrap) throws Exception;
    /** Wraps keyToWrap with wrappingKey. */
    public final byte[] wrap(CoreKey wrappingKey, CoreKey keyToWrap) throws Exception {
        final byte[] ret = do_wrap(mNativeObj, wrappingKey.mNativeObj, keyToWrap.mNativeObj);
        // Only raw pointers were passed, so both keys are kept reachable until do_wrap returns.
        // Otherwise they could be collected, and their finalizers could free native keys that
        // do_wrap is still using.
        JNIReachabilityFence.reachabilityFence2(wrappingKey, keyToWrap);
        return ret;
    }
    /** Destructor for CloudHsmCipher. Calls the C++ native destructor. */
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
    /*package*/ CloudHsmCipher(InternalPointerMarker marker, long ptr) {
        // Checked only with assertions enabled; the cipher owns ptr from here on.
        assert marker == InternalPointerMarker.RAW_PTR;
        this.mNativeObj = ptr;
    }
    /** The native pointer, 0 once deleted. */
    /*package*/ /* const */ long mNativeObj;
}
