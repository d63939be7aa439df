package com.amazonaws.cloudhsm.jce.jni;

import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;

/**
 * Native builder that unwraps a key into the HSM.
 */
public final class UnwrapKeyBuilder {
    /** Not used: instances come from native code. */
    private UnwrapKeyBuilder() {}
    /** Native part of addAttribute. */
    private static native void do_addAttribute(long arg, CoreAttribute attribute) throws Exception;
    /** Adds an attribute to the template of the unwrapped key. */
    public final void addAttribute(CoreAttribute attribute) throws Exception {
        // Nothing here checks for a deleted builder; after delete() the native call receives 0 as
        // the pointer.
        do_addAttribute(mNativeObj, attribute);
    }
    /** Native part of unwrap. */
    private static native long do_unwrap(long arg, long unwrappingKey, byte[] wrappedKey) throws Exception;
    /** Unwraps wrappedKey with unwrappingKey. */
    public final CoreKey unwrap(CoreKey unwrappingKey, byte[] wrappedKey) throws Exception {
        // Only the raw pointer of unwrappingKey crosses into native code. The Java object itself
        // is not referenced again unless the fence below keeps it.
        final long ret = do_unwrap(mNativeObj, unwrappingKey.mNativeObj, wrappedKey);
        // This keeps unwrappingKey reachable until the native call has returned, so its finalizer
        // cannot free the key pointer while the unwrap is still using it.
        JNIReachabilityFence.reachabilityFence1(unwrappingKey);
        return new CoreKey(InternalPointerMarker.RAW_PTR, ret);
    }
    /** Destructor for UnwrapKeyBuilder. Calls the C++ native destructor. */
    public synchronized void delete() {
        // Because the method is synchronized and checks for zero, delete() is idempotent,
        // including when the finalizer calls it again.
        if (mNativeObj != 0) {
            do_delete(mNativeObj);
            // Zeroing the pointer marks the object as deleted, so the native destructor never runs
            // twice for it.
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
            // The finally block runs super.finalize() even when delete() throws.
            super.finalize();
        }
    }
    /** Native destructor. */
    private static native void do_delete(long me);
    /** Takes ownership of a pointer returned by native code. */
    /*package*/ UnwrapKeyBuilder(InternalPointerMarker marker, long ptr) {
        // The assert is checked only when assertions are enabled.
        assert marker == InternalPointerMarker.RAW_PTR;
        this.mNativeObj = ptr;
    }
    /** The native pointer, 0 once deleted. */
    /*package*/ /* const */ long mNativeObj;
}
