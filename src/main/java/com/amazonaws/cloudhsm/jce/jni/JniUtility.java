/*
 * Static bridges between Java values and native routines. Enum arguments go down as their int from
 * getValue. Int results come back through CurveId.fromInt. Long results become handles wrapped in
 * EcParameter, EcPublicKey, EcPrivateKey, RsaPrivateKey or RsaPublicKey, each built with the
 * RAW_PTR marker. Some natives are public and return byte arrays with no Java step. The class also
 * carries the same handle, delete and finalize pattern as the other wrappers; its no-argument
 * constructor is private and the handle constructor is package-private.
 */
package com.amazonaws.cloudhsm.jce.jni;

public final class JniUtility {
    private JniUtility() {}

    private static native int do_digestLength(int digest_mechanism);
    
    
    /**
     * The mechanism is reduced to an int before the native call, so a null argument throws
     * NullPointerException in Java and no native call is made.
     */
    public static int digestLength (DigestMechanism digest_mechanism) {
        final int digestMechanismValue = digest_mechanism.getValue();
        final int ret = do_digestLength(digestMechanismValue);
        // Runs after the native call has returned, with the original enum argument. The native
        // result is returned unchanged.
        JNIReachabilityFence.reachabilityFence1(digest_mechanism);
        return ret;
    }
    private static native int do_ecParameterToCurveId(byte[] seed, byte[] prime, byte[] firstCoefficient, byte[] secondCoefficient, byte[] order, byte[] ecPointXCoordinate, byte[] ecPointYCoordinate, int cofactor) throws Exception;
    
    
    /**
     * The eight curve parameters keep the same order on the native side. The int the native
     * returns is converted by CurveId.fromInt, so the handling of an unrecognized value is decided
     * there.
     */
    public static CurveId ecParameterToCurveId (byte[] seed, byte[] prime, byte[] first_coefficient, byte[] second_coefficient, byte[] order, byte[] ec_point_x_coordinate, byte[] ec_point_y_coordinate, int cofactor)  throws Exception{
        final int ret = do_ecParameterToCurveId(seed, prime, first_coefficient, second_coefficient, order, ec_point_x_coordinate, ec_point_y_coordinate, cofactor);
        return CurveId.fromInt(ret);
    }
    /**
     * Takes the same eight inputs as ecParameterToCurveId but is declared native directly and
     * returns the bytes without any Java-side conversion.
     */
    public static native byte[] ecParameterToBytes (byte[] seed, byte[] prime, byte[] first_coefficient, byte[] second_coefficient, byte[] order, byte[] ec_point_x_coordinate, byte[] ec_point_y_coordinate, int cofactor) throws Exception;
    private static native byte[] do_ecPointAndCurveIdToBytes(int curveIdValue,  byte[] xCoordinate,  byte[] yCoordinate) throws Exception;
    
    
    /**
     * Only the curve is converted, to its int. Both coordinate arrays are passed as given.
     */
    public static byte[] ecPointAndCurveIdToBytes (CurveId curve_id, byte[] x_coordinate, byte[] y_coordinate)  throws Exception{
        final int curveIdValue = curve_id.getValue();
        final byte[] ret = do_ecPointAndCurveIdToBytes(curveIdValue, x_coordinate, y_coordinate);
        JNIReachabilityFence.reachabilityFence1(curve_id);
        return ret;
    }
    private static native long do_ecCurveIdToEcParameter(int ecCurveIdValue) throws Exception;
    
    
    /**
     * The native long is wrapped in a new EcParameter before the fence call, and that wrapper is
     * what the caller receives.
     */
    public static EcParameter ecCurveIdToEcParameter (CurveId ec_curve_id)  throws Exception{
        final int ecCurveIdValue = ec_curve_id.getValue();
        final long ret = do_ecCurveIdToEcParameter(ecCurveIdValue);
        final EcParameter convRet = new EcParameter(InternalPointerMarker.RAW_PTR, ret);
        JNIReachabilityFence.reachabilityFence1(ec_curve_id);
        return convRet;
    }
    private static native int do_ecParameterOidToCurveId(byte[] ecParameterOid) throws Exception;
    
    /**
     * Unlike ecParameterToCurveId, the curve is identified here from OID bytes alone; the int
     * result still goes through CurveId.fromInt.
     */
    public static CurveId ecParameterOidToCurveId (byte[] ec_parameter_oid)  throws Exception{
        final int ret = do_ecParameterOidToCurveId(ec_parameter_oid);
        return CurveId.fromInt(ret);
    }
    private static native long do_ecPublicKeyFromX509EncodedBytes( byte[] derEncodedBytes) throws Exception;
    
    
    /**
     * DER parsing happens natively. The Java side only wraps the returned long, so malformed input
     * surfaces as the native exception.
     */
    public static EcPublicKey ecPublicKeyFromX509EncodedBytes (byte[] der_encoded_bytes)  throws Exception{
        final long ret = do_ecPublicKeyFromX509EncodedBytes(der_encoded_bytes);
        return new EcPublicKey(InternalPointerMarker.RAW_PTR, ret);
    }
    private static native long do_ecPrivateKeyFromPkcs8EncodedBytes( byte[] pkcs8EncodedBytes) throws Exception;
    
    
    /**
     * Same pattern as the X.509 parser: PKCS#8 bytes go down, and the returned long is wrapped as
     * an EcPrivateKey.
     */
    public static EcPrivateKey ecPrivateKeyFromPkcs8EncodedBytes (byte[] pkcs8_encoded_bytes)  throws Exception{
        final long ret = do_ecPrivateKeyFromPkcs8EncodedBytes(pkcs8_encoded_bytes);
        return new EcPrivateKey(InternalPointerMarker.RAW_PTR, ret);
    }
    /**
     * A public native with no Java wrapper. It takes a key check value and returns encoded bytes
     * directly.
     */
    public static native byte[] dummyRsaPrivateKeyPkcs8EncodingForKeyStore(byte[] keyCheckValue) throws Exception;
    /**
     * A public native with no Java wrapper. It returns a byte array for the given PKCS#8 input.
     */
    public static native byte[] validateEd25519PrivateKeyPkcs8(byte[] pkcs8EncodedBytes) throws Exception;
    
    private static native long do_rsaPrivateKeyFromPkcs8EncodedBytes( byte[] pkcs8EncodedBytes) throws Exception;
    
    /**
     * The RSA counterpart of ecPrivateKeyFromPkcs8EncodedBytes. Only the wrapper type differs.
     */
    public static RsaPrivateKey rsaPrivateKeyFromPkcs8EncodedBytes (byte[] pkcs8_encoded_bytes)  throws Exception{
        final long ret = do_rsaPrivateKeyFromPkcs8EncodedBytes(pkcs8_encoded_bytes);
        return new RsaPrivateKey(InternalPointerMarker.RAW_PTR, ret);
    }
    private static native long do_rsaPublicKeyFromX509EncodedBytes( byte[] x509EncodedBytes) throws Exception;
    
    
    /**
     * The RSA counterpart of ecPublicKeyFromX509EncodedBytes.
     */
    public static RsaPublicKey rsaPublicKeyFromX509EncodedBytes (byte[] x509_encoded_bytes)  throws Exception{
        final long ret = do_rsaPublicKeyFromX509EncodedBytes(x509_encoded_bytes);
        return new RsaPublicKey(InternalPointerMarker.RAW_PTR, ret);
    }
    /**
     * Convert an RSA key in DER encoding to Raw
     */
    public static native byte[] rsaDer8ToRaw(byte[] derBytes) throws Exception;
    

    /**
     * Destructor for JniUtility. Calls the C++ native destructor.
     */
    public synchronized void delete(){
        // Same release-once logic as the other wrappers. The handle is cleared only after
        // do_delete has returned.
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
    /*package*/ JniUtility(InternalPointerMarker marker, long ptr) {
        assert marker == InternalPointerMarker.RAW_PTR;
        this.mNativeObj = ptr;
    }
    /*package*/ /* const */ long mNativeObj;
}
