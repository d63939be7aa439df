package com.amazonaws.cloudhsm.jce.jni;

/**
 *  This class is used to hold information about an HSM (Hardware Security
 *  Module) device. It wraps a native pointer, which is released by delete()
 *  or when the object is finalized.
 */

public final class DeviceInfo {
    private DeviceInfo() {}

    private static native String do_getDeviceLabel(long arg);
    /**
     *  return the device label in textual form
     */
    
    
    public final String getDeviceLabel()  {
        // Every getter passes mNativeObj as it is, so calling one after delete hands the native
        // side a zero pointer.
        return do_getDeviceLabel(mNativeObj);
    }

    private static native String do_getDeviceManufacturerID(long arg);
    /**
     *  return the manufacturer id in textual form
     */
    
    
    public final String getDeviceManufacturerID()  {
        return do_getDeviceManufacturerID(mNativeObj);
    }

    private static native String do_getDeviceModel(long arg);
    /**
     *  return the model of the device in textual form
     */
    
    
    public final String getDeviceModel()  {
        return do_getDeviceModel(mNativeObj);
    }

    private static native long do_getMaxPinLen(long arg);
    /**
     *  return what is the maximum pin size that can be set
     */
    
    
    public final long getMaxPinLen()  {
        return do_getMaxPinLen(mNativeObj);
    }

    private static native long do_getMinPinLen(long arg);
    /**
     *  return what is the minimum pin size that can be set
     */
    
    
    public final long getMinPinLen()  {
        return do_getMinPinLen(mNativeObj);
    }

    private static native long do_getHardwareVersion(long arg);
    /**
     *  return the hardware version
     */
    
    
    public final Version getHardwareVersion()  {
        final long ret = do_getHardwareVersion(mNativeObj);
        // Wraps the returned native pointer in a new Version; the marker only passes the
        // constructor's assertion.
        return new Version(InternalPointerMarker.RAW_PTR, ret);
    }

    private static native long do_getFirmwareVersion(long arg);
    /**
     *  return the firmware version
     */
    
    
    public final Version getFirmwareVersion()  {
        final long ret = do_getFirmwareVersion(mNativeObj);
        return new Version(InternalPointerMarker.RAW_PTR, ret);
    }

    private static native String do_getFirmwareBuild(long arg);
    /**
     *  return the firmware build number
     */
    
    
    public final String getFirmwareBuild()  {
        return do_getFirmwareBuild(mNativeObj);
    }

    private static native boolean do_getIsHardware(long arg);
    /**
     *  is an HSM connected
     */
    
    
    public final boolean getIsHardware()  {
        return do_getIsHardware(mNativeObj);
    }

    private static native String do_getFipsState(long arg);
    /**
     *  return the FIPS state of the HSM
     */
    
    
    public final String getFipsState()  {
        return do_getFipsState(mNativeObj);
    }

    private static native String do_toString(long arg);
    /**
     *  return a string containing textual form of the values
     */
    
    
    @Override
    public final String toString()  {
        return do_toString(mNativeObj);
    }

    /**
     * Destructor for DeviceInfo. Calls the C++ native destructor.
     */
    public synchronized void delete(){
        if (mNativeObj != 0) {
            // Frees the native object once; zeroing the pointer makes later calls, including the
            // one from finalize, do nothing.
            do_delete(mNativeObj);
            mNativeObj = 0;
       }
    }
    @Override
    protected void finalize() throws Throwable {
        // The finally block calls super.finalize even if delete throws.
        try {
            delete();
        }
        finally {
             super.finalize();
        }
    }
    private static native void do_delete(long me);
    /*package*/ DeviceInfo(InternalPointerMarker marker, long ptr) {
        // The assertion is checked only when assertions are enabled, so the pointer is stored
        // either way.
        assert marker == InternalPointerMarker.RAW_PTR;
        // Takes the raw native pointer without copying it; this object frees it when delete runs.
        this.mNativeObj = ptr;
    }
    /*package*/ /* const */ long mNativeObj;
}
