package com.amazonaws.cloudhsm.jce.jni;

import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;

/**
 * Native search for keys by attribute.
 */
public final class CloudHsmObjectFinder {
    /** Not used: instances come from native code. */
    private CloudHsmObjectFinder() {}
    /** Native part of addAttribute. */
    private static native void do_addAttribute(long arg, CoreAttribute attribute) throws Exception;
    /** Adds an attribute to the search template. */
    public final void addAttribute(CoreAttribute attribute) throws Exception {
        // Every attribute added must match for a key to be found.
        do_addAttribute(mNativeObj, attribute);
    }
    /** Native part of find. */
    private static native long[] do_find(long arg) throws Exception;
    /** Returns the keys that match every attribute added. */
    public final CoreKey[] find() throws Exception {
        // With no match the array is empty. Each pointer gets its own CoreKey, which owns it and
        // frees it in its own delete, whatever happens to this finder.
        final long[] ret = do_find(mNativeObj);
        final CoreKey[] keys = new CoreKey[ret.length];
        for (int i = 0; i < ret.length; i++) {
            keys[i] = new CoreKey(InternalPointerMarker.RAW_PTR, ret[i]);
        }
        return keys;
    }
    /** Destructor for CloudHsmObjectFinder. Calls the C++ native destructor. */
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
    /*package*/ CloudHsmObjectFinder(InternalPointerMarker marker, long ptr) {
        // Checked only with assertions enabled.
        assert marker == InternalPointerMarker.RAW_PTR;
        this.mNativeObj = ptr;
    }
    /** The native pointer, 0 once deleted. */
    /*package*/ /* const */ long mNativeObj;
}
