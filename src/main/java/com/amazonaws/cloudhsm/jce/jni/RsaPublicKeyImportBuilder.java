package com.amazonaws.cloudhsm.jce.jni;

import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;

/**
 * Native builder that imports an RSA public key.
 */
public final class RsaPublicKeyImportBuilder {
    /** Not used: instances come from native code. */
    private RsaPublicKeyImportBuilder() {}
    /** Native part of addAttribute. */
    private static native void do_addAttribute(long arg, CoreAttribute attribute) throws Exception;
    /** Adds an attribute to the key template. */
    public final void addAttribute(CoreAttribute attribute) throws Exception {
        do_addAttribute(mNativeObj, attribute);
    }
    /** Native part of importKey. */
    private static native long do_importKey(long arg) throws Exception;
    /** Imports the key into the HSM. */
    public final CoreKey importKey() throws Exception {
        // The returned handle goes to the new CoreKey, which owns it. This builder keeps no
        // reference to it, so each call yields a separately owned key.
        final long ret = do_importKey(mNativeObj);
        return new CoreKey(InternalPointerMarker.RAW_PTR, ret);
    }
    /** Destructor for RsaPublicKeyImportBuilder. Calls the C++ native destructor. */
    public synchronized void delete() {
        // Clearing the handle after do_delete turns a second call, explicit or from finalize, into
        // a no-op, so the native builder is freed only once.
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
    /*package*/ RsaPublicKeyImportBuilder(InternalPointerMarker marker, long ptr) {
        assert marker == InternalPointerMarker.RAW_PTR;
        this.mNativeObj = ptr;
    }
    /** The native pointer, 0 once deleted. */
    /*package*/ /* const */ long mNativeObj;
}
