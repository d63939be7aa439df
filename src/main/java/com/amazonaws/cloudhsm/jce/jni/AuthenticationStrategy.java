package com.amazonaws.cloudhsm.jce.jni;

/**
 * Native credentials used to log a session in.
 */
public final class AuthenticationStrategy {
    /** Not used: instances come from the factory method. */
    private AuthenticationStrategy() {}
    /** Native part of createUsernamePasswordStrategy. */
    private static native long do_createUsernamePasswordStrategy(String username, char[] password) throws Exception;
    /** Creates a strategy that logs in with a user name and password. */
    public static AuthenticationStrategy createUsernamePasswordStrategy(String username, char[] password) throws Exception {
        // The only public way to get an instance. The returned object owns the native strategy and
        // frees it in delete.
        final long ret = do_createUsernamePasswordStrategy(username, password);
        return new AuthenticationStrategy(InternalPointerMarker.RAW_PTR, ret);
    }
    /** Destructor for AuthenticationStrategy. Calls the C++ native destructor. */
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
    /*package*/ AuthenticationStrategy(InternalPointerMarker marker, long ptr) {
        // Checked only with assertions enabled.
        assert marker == InternalPointerMarker.RAW_PTR;
        this.mNativeObj = ptr;
    }
    /** The native pointer, 0 once deleted. */
    /*package*/ /* const */ long mNativeObj;
}
