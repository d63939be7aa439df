/*
 * Wraps a native attribute-query object whose handle is kept in mNativeObj. Callers add
 * CoreAttribute entries one at a time with addAttribute, then read results back as an array with
 * fetch or fetchIgnoringMissingEcParams; each of these passes the handle to a static native
 * method. delete releases the handle at most once, and finalize calls delete as a fallback.
 */
package com.amazonaws.cloudhsm.jce.jni;

import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;

public final class GetAttributesBuilder {
    private GetAttributesBuilder() {}

    private static native CoreAttribute[] do_fetch(long arg) throws Exception;
    /**
     * The handle is passed through unchanged. After delete it is 0, and that 0 still reaches the
     * native method.
     */
    public final CoreAttribute[] fetch()  throws Exception{
        return do_fetch(mNativeObj);
    }
    /**
     * Fetches the attributes, ignoring missing EC parameters.
     */
    private static native CoreAttribute[] do_fetchIgnoringMissingEcParams(long arg) throws Exception;
    /**
     * Differs from fetch only in which native entry point receives the handle.
     */
    public final CoreAttribute[] fetchIgnoringMissingEcParams()  throws Exception{
        return do_fetchIgnoringMissingEcParams(mNativeObj);
    }
    private static native void do_addAttribute(long arg, CoreAttribute attribute) throws Exception;
    /**
     * The attribute is passed along with the handle. Any exception thrown natively reaches the
     * caller unchanged.
     */
    public final void addAttribute (CoreAttribute attribute)  throws Exception{
        do_addAttribute(mNativeObj, attribute);
    }

    /**
     * Destructor for GetAttributesBuilder. Calls the C++ native destructor.
     */
    public synchronized void delete(){
        // Zeroing the handle after do_delete makes later calls skip the native destructor,
        // including the one from finalize. Because the method is synchronized, two threads cannot
        // both see a nonzero handle.
        if (mNativeObj != 0) {
            do_delete(mNativeObj);
            mNativeObj = 0;
       }
    }
    @Override
    protected void finalize() throws Throwable {
        try {
            delete();
        }
        finally {
             super.finalize();
        }
    }
    private static native void do_delete(long me);
    /*package*/ GetAttributesBuilder(InternalPointerMarker marker, long ptr) {
        // The assertion runs only when assertions are enabled. Without them, any marker is
        // accepted.
        assert marker == InternalPointerMarker.RAW_PTR;
        this.mNativeObj = ptr;
    }
    /*package*/ /* const */ long mNativeObj;
}
