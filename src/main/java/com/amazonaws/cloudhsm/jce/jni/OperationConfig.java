package com.amazonaws.cloudhsm.jce.jni;

/**
 * Native description of one operation that the device supports.
 */
public final class OperationConfig {
    /** Not used: instances come from native code. */
    private OperationConfig() {}
    /** Native part of getOperationType. */
    private static native int do_getOperationType(long arg);
    /** Returns the type of the operation. */
    public final OperationType getOperationType() {
        // mNativeObj is passed unchecked, so calling this after delete hands native code a zero
        // pointer.
        final int ret = do_getOperationType(mNativeObj);
        return OperationType.fromInt(ret);
    }
    /** Destructor for OperationConfig. Calls the C++ native destructor. */
    public synchronized void delete() {
        // Checked under the object lock, so delete and finalize free the pointer only once.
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
    /*package*/ OperationConfig(InternalPointerMarker marker, long ptr) {
        // With assertions off the marker is not checked and the pointer is stored as given.
        assert marker == InternalPointerMarker.RAW_PTR;
        this.mNativeObj = ptr;
    }
    /** The native pointer, 0 once deleted. */
    /*package*/ /* const */ long mNativeObj;
}
