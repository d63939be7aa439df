package com.amazonaws.cloudhsm.jce.jni;

import java.util.Optional;

/**
 * Native connection to the HSM cluster, opened from the provider's configuration.
 */
public final class Connection {
    /** Native part of the constructor. */
    private static native long do_create(String config, boolean isJsonConfig) throws Exception;
    /** Opens a connection from a configuration path or JSON text; an empty config uses the default path. */
    public Connection(Optional<String> config, boolean isJsonConfig) throws Exception {
        // Unlike the other wrappers, this constructor creates the native object itself. An empty
        // config is passed to native code as null.
        this.mNativeObj = do_create(config.orElse(null), isJsonConfig);
    }
    /** Native part of getClusterName. */
    private static native String do_getClusterName(long arg) throws Exception;
    /** Returns the cluster name, if the configuration gives one. */
    public final Optional<String> getClusterName() throws Exception {
        // A null from native code becomes an empty Optional.
        final String ret = do_getClusterName(mNativeObj);
        return Optional.ofNullable(ret);
    }
    /** Native part of getId. */
    private static native long do_getId(long arg);
    /** Returns the id of this connection. */
    public final long getId() {
        return do_getId(mNativeObj);
    }
    /** Native part of createSession. */
    private static native long do_createSession(long arg) throws Exception;
    /** Opens a new session on this connection. */
    public final Session createSession() throws Exception {
        final long ret = do_createSession(mNativeObj);
        // The Session owns the returned pointer and frees it in its own delete.
        return new Session(InternalPointerMarker.RAW_PTR, ret);
    }
    /** Native part of getDeviceInfo. */
    private static native long do_getDeviceInfo(long arg) throws Exception;
    /** Returns information about the HSM device. */
    public final DeviceInfo getDeviceInfo() throws Exception {
        final long ret = do_getDeviceInfo(mNativeObj);
        return new DeviceInfo(InternalPointerMarker.RAW_PTR, ret);
    }
    /** Native part of getSupportedOperationConfigs. */
    private static native long[] do_getSupportedOperationConfigs(long arg) throws Exception;
    /** Returns the operations the device supports, or null if native code returns none. */
    public final OperationConfig[] getSupportedOperationConfigs() throws Exception {
        final long[] ret = do_getSupportedOperationConfigs(mNativeObj);
        // Null is returned as null, not as an empty array, so callers must check for it.
        if (ret == null) {
            return null;
        }
        final OperationConfig[] configs = new OperationConfig[ret.length];
        for (int i = 0; i < ret.length; i++) {
            // Each OperationConfig owns its own pointer.
            configs[i] = new OperationConfig(InternalPointerMarker.RAW_PTR, ret[i]);
        }
        return configs;
    }
    /** Native part of close. */
    private static native void do_close(long arg) throws Exception;
    /** Closes the connection; the handle itself is released by delete. */
    public final void close() throws Exception {
        // Closing leaves the handle allocated, so delete or finalize must still run to free it.
        do_close(mNativeObj);
    }
    /** Destructor for Connection. Calls the C++ native destructor. */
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
    /*package*/ Connection(InternalPointerMarker marker, long ptr) {
        // Checked only with assertions enabled.
        assert marker == InternalPointerMarker.RAW_PTR;
        this.mNativeObj = ptr;
    }
    /** The native pointer, 0 once deleted. */
    /*package*/ /* const */ long mNativeObj;
}
