package com.amazonaws.cloudhsm.jce.jni;

import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;

/**
 * Native builder that generates a key pair.
 */
public final class AsymmetricKeyBuilder {
    /** Not used: instances come from native code. */
    private AsymmetricKeyBuilder() {}
    /** Native part of addAttributeToPublicTemplate. */
    private static native void do_addAttributeToPublicTemplate(long arg, CoreAttribute attribute) throws Exception;
    /** Adds an attribute to the public key template. */
    public final void addAttributeToPublicTemplate(CoreAttribute attribute) throws Exception {
        // Passes the current pointer as it is; after delete it is 0.
        do_addAttributeToPublicTemplate(mNativeObj, attribute);
    }
    /** Native part of addAttributeToPrivateTemplate. */
    private static native void do_addAttributeToPrivateTemplate(long arg, CoreAttribute attribute) throws Exception;
    /** Adds an attribute to the private key template. */
    public final void addAttributeToPrivateTemplate(CoreAttribute attribute) throws Exception {
        do_addAttributeToPrivateTemplate(mNativeObj, attribute);
    }
    /** Native part of generate. */
    private static native long do_generate(long arg) throws Exception;
    /** Generates the key pair on the HSM. */
    public final CoreKeyPair generate() throws Exception {
        // Each call wraps the returned pointer in a new CoreKeyPair. That object owns it and frees
        // it in its own delete or finalize, separately from this builder.
        final long ret = do_generate(mNativeObj);
        return new CoreKeyPair(InternalPointerMarker.RAW_PTR, ret);
    }
    /** Destructor for AsymmetricKeyBuilder. Calls the C++ native destructor. */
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
    /*package*/ AsymmetricKeyBuilder(InternalPointerMarker marker, long ptr) {
        // Checked only with assertions enabled; the builder owns ptr from here on.
        assert marker == InternalPointerMarker.RAW_PTR;
        this.mNativeObj = ptr;
    }
    /** The native pointer, 0 once deleted. */
    /*package*/ /* const */ long mNativeObj;
}
