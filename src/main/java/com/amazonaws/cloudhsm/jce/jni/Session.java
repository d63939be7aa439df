/*
 * Wraps one native session behind a long handle and exposes key generation, key import,
 * encryption, signing, digests, key wrapping and unwrapping, key derivation and object lookup as
 * thin Java methods. Most public methods follow the same path. They read the raw pointer from each
 * CoreKey argument and turn enum-like arguments into ints with getValue. They then call a private
 * static native method with mNativeObj as its first argument and wrap any returned long in a
 * result object built with InternalPointerMarker.RAW_PTR. Any argument whose pointer or int value
 * was read out is passed to a JNIReachabilityFence call after the native call returns. The handle
 * is released by delete, which finalize also calls, and is then zeroed so the release happens at
 * most once.
 */
package com.amazonaws.cloudhsm.jce.jni;

import com.amazonaws.cloudhsm.jce.provider.attributes.KeyType;
import com.amazonaws.cloudhsm.jce.provider.attributes.ObjectClassType;

import java.util.Optional;

/**
 * The class is final and its only constructors are private or package-private. Instances therefore
 * come from code in this package that already holds a native session pointer and hands it to the
 * RAW_PTR constructor at the bottom.
 */
public final class Session {
    /**
     * Raw address of the native session. It is package-visible so other classes here can read it.
     * Zero means there is no native object, either because none was set or because delete has
     * released it. Methods other than delete pass this value to native code without checking it
     * for zero, so a Session must not be used after delete.
     */
    long mNativeObj;

    /**
     * Leaves mNativeObj at its default of zero. An instance built this way owns nothing, and
     * delete and finalize on it do nothing.
     */
    private Session() {
    }

    /**
     * Native code receives only two longs: the session pointer and the strategy's own pointer.
     * Reading authentication_strategy.mNativeObj does not by itself keep the strategy object
     * reachable. The fence after do_login does, so the strategy cannot be finalized while native
     * code still uses its pointer.
     */
    public final void login(AuthenticationStrategy authentication_strategy) throws Exception {
        long authentication_strategy_ptr = authentication_strategy.mNativeObj;
        do_login(mNativeObj, authentication_strategy_ptr);
        JNIReachabilityFence.reachabilityFence1(authentication_strategy);
    }

    /**
     * Failures surface only as a thrown exception. No Java-side field of the session or the
     * strategy is changed whether login succeeds or fails.
     */
    private static native void do_login(long session_ptr,
                                        long authentication_strategy_ptr) throws Exception;

    /**
     * Only the session pointer is passed. mNativeObj is not changed here, so delete or finalize
     * still release the native object afterwards.
     */
    public final void logout() throws Exception {
        do_logout(mNativeObj);
    }

    private static native void do_logout(long session_ptr) throws Exception;

    /**
     * Unlike delete, close neither takes the monitor nor zeroes mNativeObj. A later delete or
     * finalize therefore still calls do_delete with the same pointer.
     */
    public final void close() {
        do_close(mNativeObj);
    }

    private static native void do_close(long session_ptr);

    /**
     * Builder factories like this one take no key or enum argument, so nothing needs fencing. The
     * long returned by native code goes straight into the builder's RAW_PTR constructor, and from
     * then on the builder holds that pointer.
     */
    public final SymmetricKeyBuilder createAesKeyBuilder() throws Exception {
        long native_result = do_createAesKeyBuilder(mNativeObj);
        return new SymmetricKeyBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_createAesKeyBuilder(long session_ptr) throws Exception;

    /**
     * Returns the same SymmetricKeyBuilder class as the AES and triple DES factories. The kind of
     * key the builder produces is fixed by which native factory created it, not by its Java type.
     */
    public final SymmetricKeyBuilder createGenericSecretKeyBuilder() throws Exception {
        long native_result = do_createGenericSecretKeyBuilder(mNativeObj);
        return new SymmetricKeyBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_createGenericSecretKeyBuilder(
        long session_ptr) throws Exception;

    /**
     * Same shape as createAesKeyBuilder. Only the native entry point differs.
     */
    public final SymmetricKeyBuilder createTripleDesKeyBuilder() throws Exception {
        long native_result = do_createTripleDesKeyBuilder(mNativeObj);
        return new SymmetricKeyBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_createTripleDesKeyBuilder(
        long session_ptr) throws Exception;

    /**
     * AsymmetricKeyBuilder is shared with the EC and payment-preview factories below. As with the
     * symmetric builders, the native factory that is called decides the key pair type.
     */
    public final AsymmetricKeyBuilder createRsaKeyPairBuilder() throws Exception {
        long native_result = do_createRsaKeyPairBuilder(mNativeObj);
        return new AsymmetricKeyBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_createRsaKeyPairBuilder(
        long session_ptr) throws Exception;

    /**
     * Same shape as createRsaKeyPairBuilder. Only the native factory differs.
     */
    public final AsymmetricKeyBuilder createEcKeyPairBuilder() throws Exception {
        long native_result = do_createEcKeyPairBuilder(mNativeObj);
        return new AsymmetricKeyBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_createEcKeyPairBuilder(
        long session_ptr) throws Exception;

    /**
     * Same shape as the other asymmetric factories, returning an AsymmetricKeyBuilder around the
     * new native pointer.
     */
    public final AsymmetricKeyBuilder createPaymentPreviewKeyPairBuilder() throws Exception {
        long native_result = do_createPaymentPreviewKeyPairBuilder(mNativeObj);
        return new AsymmetricKeyBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_createPaymentPreviewKeyPairBuilder(long session_ptr) throws Exception;

    /**
     * Only the key's raw pointer reaches native code. The CoreKey object itself is not changed,
     * and its mNativeObj keeps the same value after do_deleteObject returns. The fence keeps key
     * reachable until the native delete has finished with key_ptr.
     */
    public final void deleteObject(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        do_deleteObject(mNativeObj, key_ptr);
        JNIReachabilityFence.reachabilityFence1(key);
    }

    private static native void do_deleteObject(long session_ptr,
                                               long key_ptr) throws Exception;

    /**
     * tag_length_in_bits_maybe is a boxed Long, so a caller may pass null. It goes to native code
     * unchanged, unlike the DigestMechanism arguments of the sign methods, which are mapped to -1
     * when null. The cipher object is built before the fence runs, so key stays reachable through
     * the native call and the wrapping.
     */
    public final CloudHsmCipher encryptAesGcm(CoreKey key, byte[] iv, byte[] aad, Long tag_length_in_bits_maybe) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_encryptAesGcm(mNativeObj, key_ptr, iv, aad, tag_length_in_bits_maybe);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    /**
     * Takes the key as a raw pointer plus the IV, AAD and optional tag length. It returns a
     * pointer that the caller wraps as a CloudHsmCipher.
     */
    private static native long do_encryptAesGcm(long session_ptr, long key_ptr, byte[] iv, byte[] aad, Long tag_length_in_bits_maybe) throws Exception;

    /**
     * Takes the key, IV and optional tag length but no AAD, and returns nothing. Any rejection
     * reaches the caller only as an exception from do_validateEncryptAesGcm, and a normal return
     * means native code raised none.
     */
    public final void validateEncryptAesGcm(CoreKey key, byte[] iv, Long tag_length_in_bits_maybe) throws Exception {
        long key_ptr = key.mNativeObj;
        do_validateEncryptAesGcm(mNativeObj, key_ptr, iv, tag_length_in_bits_maybe);
        JNIReachabilityFence.reachabilityFence1(key);
    }

    private static native void do_validateEncryptAesGcm(long session_ptr, long key_ptr, byte[] iv, Long tag_length_in_bits_maybe) throws Exception;

    /**
     * Neither a key nor an IV is passed here, so there is nothing to fence. Only the AAD and the
     * optional tag length reach native code with the session pointer.
     */
    public final CloudHsmCipher aesGcmWrap(byte[] aad, Long tag_length_in_bits_maybe) throws Exception {
        long native_result = do_aesGcmWrap(mNativeObj, aad, tag_length_in_bits_maybe);
        return new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_aesGcmWrap(long session_ptr, byte[] aad, Long tag_length_in_bits_maybe) throws Exception;

    /**
     * Mirror of encryptAesGcm with the same arguments, passed in the same order. It returns a
     * cipher object over the native decrypt handle.
     */
    public final CloudHsmCipher decryptAesGcm(CoreKey key, byte[] iv, byte[] aad, Long tag_length_in_bits_maybe) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_decryptAesGcm(mNativeObj, key_ptr, iv, aad, tag_length_in_bits_maybe);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_decryptAesGcm(long session_ptr, long key_ptr, byte[] iv, byte[] aad, Long tag_length_in_bits_maybe) throws Exception;

    /**
     * Like validateEncryptAesGcm, it signals a problem only by throwing. It takes no AAD.
     */
    public final void validateDecryptAesGcm(CoreKey key, byte[] iv, Long tag_length_in_bits_maybe) throws Exception {
        long key_ptr = key.mNativeObj;
        do_validateDecryptAesGcm(mNativeObj, key_ptr, iv, tag_length_in_bits_maybe);
        JNIReachabilityFence.reachabilityFence1(key);
    }

    private static native void do_validateDecryptAesGcm(long session_ptr, long key_ptr, byte[] iv, Long tag_length_in_bits_maybe) throws Exception;

    /**
     * Only the IV is passed. The returned cipher carries no key from this call, so no fence is
     * needed.
     */
    public final CloudHsmCipher aesGcmUnwrapInit(byte[] iv) throws Exception {
        long native_result = do_aesGcmUnwrapInit(mNativeObj, iv);
        return new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_aesGcmUnwrapInit(long session_ptr, byte[] iv) throws Exception;

    /**
     * KeyType and ObjectClassType are handed to native code as Java object references, not
     * converted with getValue. A reference passed to a native method stays reachable for the
     * duration of the call, which is why these arguments are not fenced.
     */
    public final UnwrapKeyBuilder aesGcmUnwrapBuilder(KeyType wrapped_key_type, ObjectClassType wrapped_key_object_class, byte[] iv, byte[] aad, Long tag_len_in_bits_maybe) throws Exception {
        long native_result = do_aesGcmUnwrapBuilder(mNativeObj, wrapped_key_type, wrapped_key_object_class, iv, aad, tag_len_in_bits_maybe);
        return new UnwrapKeyBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_aesGcmUnwrapBuilder(long session_ptr, KeyType wrapped_key_type, ObjectClassType wrapped_key_object_class, byte[] iv, byte[] aad, Long tag_len_in_bits_maybe) throws Exception;

    /**
     * The ECB variants take no IV. The key pointer is the only operation-specific input, and the
     * session pointer comes first as in every native call here.
     */
    public final CloudHsmCipher encryptAesEcb(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_encryptAesEcb(mNativeObj, key_ptr);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_encryptAesEcb(long session_ptr, long key_ptr) throws Exception;

    /**
     * Same flow as encryptAesEcb, but it calls the padded native entry point. The padding choice
     * lives entirely in which native method is called.
     */
    public final CloudHsmCipher encryptAesEcbPkcs7Padded(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_encryptAesEcbPkcs7Padded(mNativeObj, key_ptr);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_encryptAesEcbPkcs7Padded(
        long session_ptr, long key_ptr) throws Exception;

    /**
     * random_length is passed through unchanged as a long, with no range check in Java. Zero or
     * negative values are left for native code to accept or reject, and the returned array comes
     * straight from native code.
     */
    public final byte[] generateRandom(long random_length) throws Exception {
        return do_generateRandom(mNativeObj, random_length);
    }

    private static native byte[] do_generateRandom(long session_ptr,
                                                   long random_length) throws Exception;

    /**
     * Decrypt counterpart of encryptAesEcb, with the same key-pointer-and-fence flow.
     */
    public final CloudHsmCipher decryptAesEcb(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_decryptAesEcb(mNativeObj, key_ptr);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_decryptAesEcb(long session_ptr, long key_ptr) throws Exception;

    /**
     * First of three wrap, unwrap-init and unwrap-builder trios for AES key wrap. The no-padding,
     * zero-padding and PKCS5-padding trios differ only in the native entry points they call. The
     * wrap and unwrap-init methods take an IV, while the builder methods do not.
     */
    public final CloudHsmCipher aesWrapNoPadding(byte[] iv) throws Exception {
        long native_result = do_aesWrapNoPadding(mNativeObj, iv);
        return new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_aesWrapNoPadding(long session_ptr, byte[] iv) throws Exception;

    /**
     * Returns a cipher for the unwrap side of the no-padding mode. Only the IV is supplied, and no
     * key argument means no fence.
     */
    public final CloudHsmCipher aesWrapNoPaddingUnwrapInit(byte[] iv) throws Exception {
        long native_result = do_aesWrapNoPaddingUnwrapInit(mNativeObj, iv);
        return new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_aesWrapNoPaddingUnwrapInit(long session_ptr, byte[] iv) throws Exception;

    /**
     * Unlike aesWrapNoPaddingUnwrapInit, this takes no IV. It takes only the wrapped key's type
     * and object class, passed as object references.
     */
    public final UnwrapKeyBuilder aesWrapNoPaddingUnwrapBuilder(KeyType wrapped_key_type, ObjectClassType wrapped_key_object_class) throws Exception {
        long native_result = do_aesWrapNoPaddingUnwrapBuilder(mNativeObj, wrapped_key_type, wrapped_key_object_class);
        return new UnwrapKeyBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_aesWrapNoPaddingUnwrapBuilder(long session_ptr, KeyType wrapped_key_type, ObjectClassType wrapped_key_object_class) throws Exception;

    /**
     * Zero-padding counterpart of aesWrapNoPadding, with the same IV-only argument list.
     */
    public final CloudHsmCipher aesWrapZeroPadding(byte[] iv) throws Exception {
        long native_result = do_aesWrapZeroPadding(mNativeObj, iv);
        return new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_aesWrapZeroPadding(long session_ptr, byte[] iv) throws Exception;

    /**
     * Same shape as aesWrapNoPaddingUnwrapInit, but for the zero-padding mode.
     */
    public final CloudHsmCipher aesWrapZeroPaddingUnwrapInit(byte[] iv) throws Exception {
        long native_result = do_aesWrapZeroPaddingUnwrapInit(mNativeObj, iv);
        return new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_aesWrapZeroPaddingUnwrapInit(long session_ptr, byte[] iv) throws Exception;

    /**
     * Same shape as aesWrapNoPaddingUnwrapBuilder, but for the zero-padding mode.
     */
    public final UnwrapKeyBuilder aesWrapZeroPaddingUnwrapBuilder(KeyType wrapped_key_type, ObjectClassType wrapped_key_object_class) throws Exception {
        long native_result = do_aesWrapZeroPaddingUnwrapBuilder(mNativeObj, wrapped_key_type, wrapped_key_object_class);
        return new UnwrapKeyBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_aesWrapZeroPaddingUnwrapBuilder(long session_ptr, KeyType wrapped_key_type, ObjectClassType wrapped_key_object_class) throws Exception;

    /**
     * PKCS5-padding counterpart of aesWrapNoPadding, with the same IV-only argument list.
     */
    public final CloudHsmCipher aesWrapPkcs5Padding(byte[] iv) throws Exception {
        long native_result = do_aesWrapPkcs5Padding(mNativeObj, iv);
        return new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_aesWrapPkcs5Padding(long session_ptr, byte[] iv) throws Exception;

    /**
     * Same shape as the other UnwrapInit methods, but for the PKCS5-padding mode.
     */
    public final CloudHsmCipher aesWrapPkcs5PaddingUnwrapInit(byte[] iv) throws Exception {
        long native_result = do_aesWrapPkcs5PaddingUnwrapInit(mNativeObj, iv);
        return new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_aesWrapPkcs5PaddingUnwrapInit(long session_ptr, byte[] iv) throws Exception;

    /**
     * Same shape as the other AES wrap unwrap builders, but for the PKCS5-padding mode.
     */
    public final UnwrapKeyBuilder aesWrapPkcs5PaddingUnwrapBuilder(KeyType wrapped_key_type, ObjectClassType wrapped_key_object_class) throws Exception {
        long native_result = do_aesWrapPkcs5PaddingUnwrapBuilder(mNativeObj, wrapped_key_type, wrapped_key_object_class);
        return new UnwrapKeyBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_aesWrapPkcs5PaddingUnwrapBuilder(long session_ptr, KeyType wrapped_key_type, ObjectClassType wrapped_key_object_class) throws Exception;

    /**
     * Decrypt counterpart of encryptAesEcbPkcs7Padded. The padded and unpadded ECB entries are
     * separate native methods, not one method with a flag.
     */
    public final CloudHsmCipher decryptAesEcbPkcs7Padded(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_decryptAesEcbPkcs7Padded(mNativeObj, key_ptr);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_decryptAesEcbPkcs7Padded(long session_ptr, long key_ptr) throws Exception;

    /**
     * Triple DES ECB follows the same key-pointer, native call, wrap and fence sequence as the AES
     * ECB methods, with no IV.
     */
    public final CloudHsmCipher encryptDes3Ecb(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_encryptDes3Ecb(mNativeObj, key_ptr);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_encryptDes3Ecb(long session_ptr, long key_ptr) throws Exception;

    /**
     * Padded triple DES ECB encrypt, with the same flow as encryptDes3Ecb.
     */
    public final CloudHsmCipher encryptDes3EcbPkcs7Padded(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_encryptDes3EcbPkcs7Padded(mNativeObj, key_ptr);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_encryptDes3EcbPkcs7Padded(
        long session_ptr, long key_ptr) throws Exception;

    /**
     * Padded triple DES ECB decrypt, with the same flow as encryptDes3Ecb.
     */
    public final CloudHsmCipher decryptDes3EcbPkcs7Padded(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_decryptDes3EcbPkcs7Padded(mNativeObj, key_ptr);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_decryptDes3EcbPkcs7Padded(
        long session_ptr, long key_ptr) throws Exception;

    /**
     * Unpadded triple DES ECB decrypt, with the same flow as encryptDes3Ecb.
     */
    public final CloudHsmCipher decryptDes3Ecb(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_decryptDes3Ecb(mNativeObj, key_ptr);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_decryptDes3Ecb(long session_ptr, long key_ptr) throws Exception;

    /**
     * The CBC variants add an IV, passed as a raw byte array with no length check in Java. The key
     * is fenced after the cipher object is built.
     */
    public final CloudHsmCipher encryptDes3CbcPadding(CoreKey key,
                                                      byte[] iv) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_encryptDes3CbcPadding(mNativeObj,
                                                      key_ptr,
                                                      iv);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_encryptDes3CbcPadding(long session_ptr,
                                                        long key_ptr,
                                                        byte[] iv) throws Exception;

    /**
     * Decrypt mirror of encryptDes3CbcPadding, with the same key, IV and fence order.
     */
    public final CloudHsmCipher decryptDes3CbcPadding(CoreKey key,
                                                      byte[] iv) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_decryptDes3CbcPadding(mNativeObj,
                                                      key_ptr,
                                                      iv);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_decryptDes3CbcPadding(long session_ptr,
                                                        long key_ptr,
                                                        byte[] iv) throws Exception;

    /**
     * Unpadded triple DES CBC encrypt, with the same argument order as the padded form.
     */
    public final CloudHsmCipher encryptDes3CbcNoPadding(CoreKey key,
                                                      byte[] iv) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_encryptDes3CbcNoPadding(mNativeObj,
                                                      key_ptr,
                                                      iv);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_encryptDes3CbcNoPadding(long session_ptr,
                                                        long key_ptr,
                                                        byte[] iv) throws Exception;

    /**
     * Unpadded triple DES CBC decrypt, with the same argument order as the padded form.
     */
    public final CloudHsmCipher decryptDes3CbcNoPadding(CoreKey key,
                                                      byte[] iv) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_decryptDes3CbcNoPadding(mNativeObj,
                                                      key_ptr,
                                                      iv);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_decryptDes3CbcNoPadding(long session_ptr,
                                                        long key_ptr,
                                                        byte[] iv) throws Exception;

    /**
     * SymmetricKeyImportBuilder is shared by the AES, triple DES and generic secret import
     * factories. The native factory that is called fixes which key type the import produces.
     */
    public final SymmetricKeyImportBuilder createImportAesKeyBuilder() throws Exception {
        long native_result = do_createImportAesKeyBuilder(mNativeObj);
        return new SymmetricKeyImportBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_createImportAesKeyBuilder(long session_ptr) throws Exception;

    /**
     * Same shape as createImportAesKeyBuilder, with a different native factory.
     */
    public final SymmetricKeyImportBuilder createImportTripleDesKeyBuilder() throws Exception {
        long native_result = do_createImportTripleDesKeyBuilder(mNativeObj);
        return new SymmetricKeyImportBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_createImportTripleDesKeyBuilder(long session_ptr) throws Exception;

    /**
     * Same shape as createImportAesKeyBuilder, with a different native factory.
     */
    public final SymmetricKeyImportBuilder createImportGenericSecretKeyBuilder() throws Exception {
        long native_result = do_createImportGenericSecretKeyBuilder(mNativeObj);
        return new SymmetricKeyImportBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_createImportGenericSecretKeyBuilder(long session_ptr) throws Exception;

    /**
     * Public and private RSA imports use separate builder classes, unlike the symmetric imports,
     * which share one.
     */
    public final RsaPublicKeyImportBuilder createImportRsaPublicKeyBuilder() throws Exception {
        long native_result = do_createImportRsaPublicKeyBuilder(mNativeObj);
        return new RsaPublicKeyImportBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_createImportRsaPublicKeyBuilder(long session_ptr) throws Exception;

    /**
     * Private-key counterpart of createImportRsaPublicKeyBuilder, with its own builder class.
     */
    public final RsaPrivateKeyImportBuilder createImportRsaPrivateKeyBuilder() throws Exception {
        long native_result = do_createImportRsaPrivateKeyBuilder(mNativeObj);
        return new RsaPrivateKeyImportBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_createImportRsaPrivateKeyBuilder(long session_ptr) throws Exception;

    /**
     * EC public-key import builder. Like the RSA pair, EC public and private imports use separate
     * builder classes.
     */
    public final EcPublicKeyImportBuilder createImportEcPublicKeyBuilder() throws Exception {
        long native_result = do_createImportEcPublicKeyBuilder(mNativeObj);
        return new EcPublicKeyImportBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_createImportEcPublicKeyBuilder(long session_ptr) throws Exception;

    /**
     * EC private-key counterpart of createImportEcPublicKeyBuilder.
     */
    public final EcPrivateKeyImportBuilder createImportEcPrivateKeyBuilder() throws Exception {
        long native_result = do_createImportEcPrivateKeyBuilder(mNativeObj);
        return new EcPrivateKeyImportBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_createImportEcPrivateKeyBuilder(long session_ptr) throws Exception;

    /**
     * Only the int from getValue crosses into native code. A null mechanism therefore throws
     * NullPointerException here, before any native call is made. The mechanism object is fenced
     * even though only its int was used.
     */
    public final CloudHsmDigest createDigest(DigestMechanism mechanism) throws Exception {
        int mechanism_value = mechanism.getValue();
        long native_result = do_createDigest(mNativeObj,
                                             mechanism_value);
        CloudHsmDigest result = new CloudHsmDigest(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(mechanism);
        return result;
    }

    private static native long do_createDigest(long session_ptr,
                                               int mechanism_value) throws Exception;

    /**
     * AES CBC without padding, with the same key, IV and fence flow as the triple DES CBC methods.
     */
    public final CloudHsmCipher encryptAesCbcNoPadding(CoreKey key,
                                                       byte[] iv) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_encryptAesCbcNoPadding(mNativeObj,
                                                       key_ptr,
                                                       iv);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_encryptAesCbcNoPadding(long session_ptr,
                                                         long key_ptr,
                                                         byte[] iv) throws Exception;

    /**
     * Decrypt mirror of encryptAesCbcNoPadding.
     */
    public final CloudHsmCipher decryptAesCbcNoPadding(CoreKey key,
                                                       byte[] iv) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_decryptAesCbcNoPadding(mNativeObj,
                                                       key_ptr,
                                                       iv);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_decryptAesCbcNoPadding(long session_ptr,
                                                         long key_ptr,
                                                         byte[] iv) throws Exception;

    /**
     * Padded AES CBC encrypt, with the same argument order as encryptAesCbcNoPadding.
     */
    public final CloudHsmCipher encryptAesCbcPadding(CoreKey key,
                                                     byte[] iv) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_encryptAesCbcPadding(mNativeObj,
                                                     key_ptr,
                                                     iv);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_encryptAesCbcPadding(long session_ptr,
                                                       long key_ptr,
                                                       byte[] iv) throws Exception;

    /**
     * Padded AES CBC decrypt, with the same argument order as encryptAesCbcNoPadding.
     */
    public final CloudHsmCipher decryptAesCbcPadding(CoreKey key,
                                                     byte[] iv) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_decryptAesCbcPadding(mNativeObj,
                                                     key_ptr,
                                                     iv);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_decryptAesCbcPadding(long session_ptr,
                                                       long key_ptr,
                                                       byte[] iv) throws Exception;

    /**
     * iv_maybe goes to native code unchanged, null included. Whether an IV is required is decided
     * there, not in Java.
     */
    public final CloudHsmCipher aesCbcNoPaddingUnwrapInit(byte[] iv_maybe) throws Exception {
        long native_result = do_aesCbcNoPaddingUnwrapInit(mNativeObj, iv_maybe);
        return new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_aesCbcNoPaddingUnwrapInit(long session_ptr, byte[] iv_maybe) throws Exception;

    /**
     * The wrapped key's type and class go as object references, and iv_maybe is passed through as
     * given, possibly null.
     */
    public final UnwrapKeyBuilder aesCbcNoPaddingUnwrapBuilder(KeyType wrapped_key_type, ObjectClassType wrapped_key_object_class, byte[] iv_maybe) throws Exception {
        long native_result = do_aesCbcNoPaddingUnwrapBuilder(mNativeObj, wrapped_key_type, wrapped_key_object_class, iv_maybe);
        return new UnwrapKeyBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_aesCbcNoPaddingUnwrapBuilder(long session_ptr, KeyType wrapped_key_type, ObjectClassType wrapped_key_object_class, byte[] iv_maybe) throws Exception;

    /**
     * key_size and bdk_type are reduced to ints before the call. Because their values were read
     * out, they are fenced together with key through reachabilityFence3. The KSN and IV travel as
     * raw byte arrays.
     */
    public final CloudHsmCipher decryptDes3DukptCbc(CoreKey key,
                                                    byte[] iv,
                                                    DukptDes3KeySize key_size,
                                                    byte[] ksn,
                                                    BDKType bdk_type) throws Exception {
        long key_ptr = key.mNativeObj;
        int key_size_value = key_size.getValue();
        int bdk_type_value = bdk_type.getValue();
        long native_result = do_decryptDes3DukptCbc(mNativeObj,
                                                    key_ptr,
                                                    iv,
                                                    key_size_value,
                                                    ksn,
                                                    bdk_type_value);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence3(key, key_size, bdk_type);
        return result;
    }

    private static native long do_decryptDes3DukptCbc(long session_ptr,
                                                      long key_ptr,
                                                      byte[] iv,
                                                      int key_size_value,
                                                      byte[] ksn,
                                                      int bdk_type_value) throws Exception;

    /**
     * Same as decryptDes3DukptCbc, but for ECB, so there is no IV. key_size and bdk_type are again
     * converted with getValue, and all three objects are fenced.
     */
    public final CloudHsmCipher decryptDes3DukptEcb(CoreKey key,
                                                    DukptDes3KeySize key_size,
                                                    byte[] ksn,
                                                    BDKType bdk_type) throws Exception {
        long key_ptr = key.mNativeObj;
        int key_size_value = key_size.getValue();
        int bdk_type_value = bdk_type.getValue();
        long native_result = do_decryptDes3DukptEcb(mNativeObj,
                                                    key_ptr,
                                                    key_size_value,
                                                    ksn,
                                                    bdk_type_value);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence3(key, key_size, bdk_type);
        return result;
    }

    private static native long do_decryptDes3DukptEcb(long session_ptr,
                                                      long key_ptr,
                                                      int key_size_value,
                                                      byte[] ksn,
                                                      int bdk_type_value) throws Exception;

    /**
     * Each subject field is a separate byte array passed positionally in this fixed order. Because
     * all seven have the same type, swapping two arguments here or in do_generateCSR would compile
     * and silently place a value in the wrong field. The returned bytes come straight from native
     * code.
     */
    public final byte[] generateCSR(CoreKey key,
                                    byte[] cert_country,
                                    byte[] cert_street,
                                    byte[] cert_org_name,
                                    byte[] cert_org_unit_name,
                                    byte[] cert_common_name,
                                    byte[] cert_locality,
                                    byte[] cert_optional_company_name) throws Exception {
        long key_ptr = key.mNativeObj;
        byte[] result = do_generateCSR(mNativeObj,
                                       key_ptr,
                                       cert_country,
                                       cert_street,
                                       cert_org_name,
                                       cert_org_unit_name,
                                       cert_common_name,
                                       cert_locality,
                                       cert_optional_company_name);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native byte[] do_generateCSR(long session_ptr,
                                                long key_ptr,
                                                byte[] cert_country,
                                                byte[] cert_street,
                                                byte[] cert_org_name,
                                                byte[] cert_org_unit_name,
                                                byte[] cert_common_name,
                                                byte[] cert_locality,
                                                byte[] cert_optional_company_name) throws Exception;

    /**
     * RSA PKCS encryption takes only the key. Which key the cipher uses is fixed when this call
     * creates it.
     */
    public final CloudHsmCipher encryptRsaPkcs(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_encryptRsaPkcs(mNativeObj, key_ptr);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_encryptRsaPkcs(long session_ptr, long key_ptr) throws Exception;

    /**
     * Decrypt counterpart of encryptRsaPkcs.
     */
    public final CloudHsmCipher decryptRsaPkcs(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_decryptRsaPkcs(mNativeObj, key_ptr);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_decryptRsaPkcs(long session_ptr, long key_ptr) throws Exception;

    /**
     * Unpadded RSA encrypt, with the same single-key flow as encryptRsaPkcs.
     */
    public final CloudHsmCipher encryptRsaNoPadding(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_encryptRsaNoPadding(mNativeObj, key_ptr);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_encryptRsaNoPadding(long session_ptr, long key_ptr) throws Exception;

    /**
     * Unpadded RSA decrypt, with the same single-key flow as encryptRsaPkcs.
     */
    public final CloudHsmCipher decryptRsaNoPadding(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_decryptRsaNoPadding(mNativeObj, key_ptr);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_decryptRsaNoPadding(long session_ptr, long key_ptr) throws Exception;

    /**
     * Takes no key and no parameters. Only the session pointer is passed.
     */
    public final CloudHsmCipher rsaPkcsWrap() throws Exception {
        long native_result = do_rsaPkcsWrap(mNativeObj);
        return new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_rsaPkcsWrap(long session_ptr) throws Exception;

    /**
     * This method declares no checked exception, unlike most factories here. A failure in native
     * code still reaches the caller, as an unchecked exception.
     */
    public final CloudHsmCipher rsaPkcsUnwrapInit() {
        long native_result = do_rsaPkcsUnwrapInit(mNativeObj);
        return new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_rsaPkcsUnwrapInit(long session_ptr);

    /**
     * Same shape as the AES unwrap builders, with the wrapped key's type and class passed as
     * object references.
     */
    public final UnwrapKeyBuilder rsaPkcsUnwrapBuilder(KeyType wrapped_key_type, ObjectClassType wrapped_key_object_class) throws Exception {
        long native_result = do_rsaPkcsUnwrapBuilder(mNativeObj, wrapped_key_type, wrapped_key_object_class);
        return new UnwrapKeyBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_rsaPkcsUnwrapBuilder(long session_ptr, KeyType wrapped_key_type, ObjectClassType wrapped_key_object_class) throws Exception;

    /**
     * A null digest is encoded as -1 rather than rejected, so null and a real mechanism choose
     * different native paths. For example, null gives digest_value -1, while a mechanism passes
     * its getValue result.
     */
    public final CloudHsmSignature rsaPkcsSign(CoreKey key,
                                               DigestMechanism digest) throws Exception {
        long key_ptr = key.mNativeObj;
        int digest_value = digest != null ? digest.getValue() : -1;
        long native_result = do_rsaPkcsSign(mNativeObj,
                                            key_ptr,
                                            digest_value);
        CloudHsmSignature result = new CloudHsmSignature(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence2(key, digest);
        return result;
    }

    private static native long do_rsaPkcsSign(long session_ptr,
                                               long key_ptr,
                                               int digest_value) throws Exception;

    /**
     * Uses the same null-to-minus-one mapping for digest as rsaPkcsSign, so a verifier is set up
     * the same way as the matching signer.
     */
    public final CloudHsmVerify rsaPkcsVerify(CoreKey key,
                                              DigestMechanism digest) throws Exception {
        long key_ptr = key.mNativeObj;
        int digest_value = digest != null ? digest.getValue() : -1;
        long native_result = do_rsaPkcsVerify(mNativeObj,
                                              key_ptr,
                                              digest_value);
        CloudHsmVerify result = new CloudHsmVerify(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence2(key, digest);
        return result;
    }

    private static native long do_rsaPkcsVerify(long session_ptr,
                                                long key_ptr,
                                                int digest_value) throws Exception;

    /**
     * Unlike rsaPkcsSign, digest is required. A null digest throws NullPointerException at
     * getValue before do_rsaPkcsPssSign runs. salt_length is passed through unchanged, with no
     * range check in Java.
     */
    public final CloudHsmSignature rsaPkcsPssSign(CoreKey key,
                                                  long salt_length,
                                                  DigestMechanism digest) throws Exception {
        long key_ptr = key.mNativeObj;
        int digest_value = digest.getValue();
        long native_result = do_rsaPkcsPssSign(mNativeObj,
                                               key_ptr,
                                               salt_length,
                                               digest_value);
        CloudHsmSignature result = new CloudHsmSignature(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence2(key, digest);
        return result;
    }

    private static native long do_rsaPkcsPssSign(long session_ptr,
                                                 long key_ptr,
                                                 long salt_length,
                                                 int digest_value) throws Exception;

    /**
     * PSS verify, with the same required digest and unchecked salt_length as rsaPkcsPssSign.
     */
    public final CloudHsmVerify rsaPkcsPssVerify(CoreKey key,
                                                 long salt_length,
                                                 DigestMechanism digest) throws Exception {
        long key_ptr = key.mNativeObj;
        int digest_value = digest.getValue();
        long native_result = do_rsaPkcsPssVerify(mNativeObj,
                                                 key_ptr,
                                                 salt_length,
                                                 digest_value);
        CloudHsmVerify result = new CloudHsmVerify(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence2(key, digest);
        return result;
    }

    private static native long do_rsaPkcsPssVerify(long session_ptr,
                                                   long key_ptr,
                                                   long salt_length,
                                                   int digest_value) throws Exception;

    /**
     * Despite the NoDigest name, this still takes a DigestMechanism and requires it non-null. Only
     * the native entry point differs from rsaPkcsPssSign.
     */
    public final CloudHsmSignature rsaPkcsPssSignNoDigest(CoreKey key,
                                                          long salt_length,
                                                          DigestMechanism digest) throws Exception {
        long key_ptr = key.mNativeObj;
        int digest_value = digest.getValue();
        long native_result = do_rsaPkcsPssSignNoDigest(mNativeObj,
                                                       key_ptr,
                                                       salt_length,
                                                       digest_value);
        CloudHsmSignature result = new CloudHsmSignature(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence2(key, digest);
        return result;
    }

    private static native long do_rsaPkcsPssSignNoDigest(long session_ptr,
                                                         long key_ptr,
                                                         long salt_length,
                                                         int digest_value) throws Exception;

    /**
     * Verify counterpart of rsaPkcsPssSignNoDigest, with the same arguments and the same non-null
     * requirement on digest.
     */
    public final CloudHsmVerify rsaPkcsPssVerifyNoDigest(CoreKey key,
                                                         long salt_length,
                                                         DigestMechanism digest) throws Exception {
        long key_ptr = key.mNativeObj;
        int digest_value = digest.getValue();
        long native_result = do_rsaPkcsPssVerifyNoDigest(mNativeObj,
                                                         key_ptr,
                                                         salt_length,
                                                         digest_value);
        CloudHsmVerify result = new CloudHsmVerify(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence2(key, digest);
        return result;
    }

    private static native long do_rsaPkcsPssVerifyNoDigest(long session_ptr,
                                                           long key_ptr,
                                                           long salt_length,
                                                           int digest_value) throws Exception;

    /**
     * Like rsaPkcsSign, a null digest becomes -1 and the mechanism value is used otherwise.
     */
    public final CloudHsmSignature ecdsaSign(CoreKey key, DigestMechanism digest) throws Exception {
        long key_ptr = key.mNativeObj;
        int digest_value = digest != null ? digest.getValue() : -1;
        long native_result = do_ecdsaSign(mNativeObj,
                                          key_ptr,
                                          digest_value);
        CloudHsmSignature result = new CloudHsmSignature(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence2(key, digest);
        return result;
    }

    private static native long do_ecdsaSign(long session_ptr,
                                            long key_ptr,
                                            int digest_value) throws Exception;

    /**
     * Uses the same null-to-minus-one digest mapping as ecdsaSign.
     */
    public final CloudHsmVerify ecdsaVerify(CoreKey key, DigestMechanism digest) throws Exception {
        long key_ptr = key.mNativeObj;
        int digest_value = digest != null ? digest.getValue() : -1;
        long native_result = do_ecdsaVerify(mNativeObj,
                                            key_ptr,
                                            digest_value);
        CloudHsmVerify result = new CloudHsmVerify(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence2(key, digest);
        return result;
    }

    private static native long do_ecdsaVerify(long session_ptr,
                                              long key_ptr,
                                              int digest_value) throws Exception;

    /**
     * Unlike ecdsaSign, no digest argument exists, so only key is fenced.
     */
    public final CloudHsmSignature eddsaSign(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        // Pure EdDSA signs the whole message, so there is no digest to pass.
        long native_result = do_eddsaSign(mNativeObj,
                                          key_ptr);
        CloudHsmSignature result = new CloudHsmSignature(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_eddsaSign(long session_ptr,
                                            long key_ptr) throws Exception;

    /**
     * Verify counterpart of eddsaSign. Only the key pointer is passed.
     */
    public final CloudHsmVerify eddsaVerify(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_eddsaVerify(mNativeObj,
                                            key_ptr);
        CloudHsmVerify result = new CloudHsmVerify(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_eddsaVerify(long session_ptr,
                                              long key_ptr) throws Exception;

    /**
     * The result type is AesCmacSign rather than CloudHsmSignature, but the pointer-wrapping and
     * fencing steps are the same.
     */
    public final AesCmacSign aesCmacSign(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_aesCmacSign(mNativeObj,
                                            key_ptr);
        AesCmacSign result = new AesCmacSign(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_aesCmacSign(long session_ptr,
                                              long key_ptr) throws Exception;

    /**
     * counter_block is passed as a raw byte array with no length check in Java.
     */
    public final CloudHsmCipher encryptAesCtr(CoreKey key, byte[] counter_block) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_encryptAesCtr(mNativeObj, key_ptr, counter_block);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_encryptAesCtr(long session_ptr, long key_ptr, byte[] counter_block) throws Exception;

    /**
     * Decrypt mirror of encryptAesCtr, with the same counter_block handling.
     */
    public final CloudHsmCipher decryptAesCtr(CoreKey key, byte[] counter_block) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_decryptAesCtr(mNativeObj, key_ptr, counter_block);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_decryptAesCtr(long session_ptr, long key_ptr, byte[] counter_block) throws Exception;

    /**
     * Returns a finder wrapping a fresh native pointer. Search criteria are not given here.
     */
    public final CloudHsmObjectFinder createFindObjectsBuilder() throws Exception {
        long native_result = do_createFindObjectsBuilder(mNativeObj);
        return new CloudHsmObjectFinder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_createFindObjectsBuilder(long session_ptr) throws Exception;

    /**
     * Like deleteObject, only the key's pointer is used, and the CoreKey object is left as it was.
     */
    public final void persistKey(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        do_persistKey(mNativeObj, key_ptr);
        JNIReachabilityFence.reachabilityFence1(key);
    }

    private static native void do_persistKey(long session_ptr,
                                             long key_ptr) throws Exception;

    /**
     * Uses HashAlgorithm rather than DigestMechanism, and a null algorithm throws
     * NullPointerException at getValue before any native call.
     */
    public final HmacSign hmacSign(CoreKey key, HashAlgorithm algorithm) throws Exception {
        long key_ptr = key.mNativeObj;
        int algorithm_value = algorithm.getValue();
        long native_result = do_hmacSign(mNativeObj,
                                         key_ptr,
                                         algorithm_value);
        HmacSign result = new HmacSign(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence2(key, algorithm);
        return result;
    }

    private static native long do_hmacSign(long session_ptr,
                                           long key_ptr,
                                           int algorithm_value) throws Exception;

    /**
     * key is fenced only until the builder has been created. Nothing here ties the builder's
     * lifetime to the key's.
     */
    public final GetAttributesBuilder createGetAttributesBuilder(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_createGetAttributesBuilder(mNativeObj, key_ptr);
        GetAttributesBuilder result = new GetAttributesBuilder(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_createGetAttributesBuilder(long session_ptr, long key_ptr) throws Exception;

    /**
     * The String array comes directly from native code and is returned without copying or checks.
     */
    public final String[] findAllLabels() throws Exception {
        return do_findAllLabels(mNativeObj);
    }

    private static native String[] do_findAllLabels(long session_ptr) throws Exception;

    /**
     * Both hash arguments are required, since getValue is called on each. They are converted to
     * ints in this order: message digest first, then MGF. All three inputs are fenced together.
     */
    public final CloudHsmCipher encryptRsaPkcsOaep(CoreKey key,
                                                   HashAlgorithm message_digest_algorithm,
                                                   HashAlgorithm mgf_algorithm) throws Exception {
        long key_ptr = key.mNativeObj;
        int message_digest_algorithm_value = message_digest_algorithm.getValue();
        int mgf_algorithm_value = mgf_algorithm.getValue();
        long native_result = do_encryptRsaPkcsOaep(mNativeObj,
                                                   key_ptr,
                                                   message_digest_algorithm_value,
                                                   mgf_algorithm_value);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence3(key, message_digest_algorithm, mgf_algorithm);
        return result;
    }

    private static native long do_encryptRsaPkcsOaep(long session_ptr,
                                                     long key_ptr,
                                                     int message_digest_algorithm_value,
                                                     int mgf_algorithm_value) throws Exception;

    /**
     * Decrypt mirror of encryptRsaPkcsOaep, with the same required arguments and argument order.
     */
    public final CloudHsmCipher decryptRsaPkcsOaep(CoreKey key,
                                                   HashAlgorithm message_digest_algorithm,
                                                   HashAlgorithm mgf_algorithm) throws Exception {
        long key_ptr = key.mNativeObj;
        int message_digest_algorithm_value = message_digest_algorithm.getValue();
        int mgf_algorithm_value = mgf_algorithm.getValue();
        long native_result = do_decryptRsaPkcsOaep(mNativeObj,
                                                   key_ptr,
                                                   message_digest_algorithm_value,
                                                   mgf_algorithm_value);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence3(key, message_digest_algorithm, mgf_algorithm);
        return result;
    }

    private static native long do_decryptRsaPkcsOaep(long session_ptr,
                                                     long key_ptr,
                                                     int message_digest_algorithm_value,
                                                     int mgf_algorithm_value) throws Exception;

    /**
     * No key is involved, so only the two hash objects whose values were read are fenced.
     */
    public final CloudHsmCipher wrapRsaPkcsOaep(HashAlgorithm message_digest_algorithm, HashAlgorithm mgf_algorithm) throws Exception {
        int message_digest_algorithm_value = message_digest_algorithm.getValue();
        int mgf_algorithm_value = mgf_algorithm.getValue();
        long native_result = do_wrapRsaPkcsOaep(mNativeObj, message_digest_algorithm_value, mgf_algorithm_value);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence2(message_digest_algorithm, mgf_algorithm);
        return result;
    }

    private static native long do_wrapRsaPkcsOaep(long session_ptr, int message_digest_algorithm_value, int mgf_algorithm_value) throws Exception;

    /**
     * Like rsaPkcsUnwrapInit, this declares no checked exception and takes no arguments beyond the
     * session pointer.
     */
    public final CloudHsmCipher rsaPkcsOaepUnwrapInit() {
        long native_result = do_rsaPkcsOaepUnwrapInit(mNativeObj);
        return new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_rsaPkcsOaepUnwrapInit(long session_ptr);

    /**
     * Only the two HashAlgorithm objects are fenced. The KeyType and ObjectClassType are passed as
     * references and stay reachable through the native call.
     */
    public final UnwrapKeyBuilder rsaPkcsOaepUnwrapBuilder(HashAlgorithm message_digest_algorithm, HashAlgorithm mgf_algorithm, KeyType wrapped_key_type, ObjectClassType wrapped_key_object_class) throws Exception {
        int message_digest_algorithm_value = message_digest_algorithm.getValue();
        int mgf_algorithm_value = mgf_algorithm.getValue();
        long native_result = do_rsaPkcsOaepUnwrapBuilder(mNativeObj, message_digest_algorithm_value, mgf_algorithm_value, wrapped_key_type, wrapped_key_object_class);
        UnwrapKeyBuilder result = new UnwrapKeyBuilder(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence2(message_digest_algorithm, mgf_algorithm);
        return result;
    }

    private static native long do_rsaPkcsOaepUnwrapBuilder(long session_ptr, int message_digest_algorithm_value, int mgf_algorithm_value, KeyType wrapped_key_type, ObjectClassType wrapped_key_object_class) throws Exception;

    /**
     * Returns an UnwrapKeyBuilder, the same type the unwrap-builder methods return. All three
     * enum-like arguments are reduced to ints and then fenced together.
     */
    public final UnwrapKeyBuilder importBdkKeyBuilder(HashAlgorithm message_digest_algorithm, HashAlgorithm mgf_algorithm, BDKType bdk_type) throws Exception {
        int message_digest_algorithm_value = message_digest_algorithm.getValue();
        int mgf_algorithm_value = mgf_algorithm.getValue();
        int bdk_type_value = bdk_type.getValue();
        long native_result = do_importBdkKeyBuilder(mNativeObj, message_digest_algorithm_value, mgf_algorithm_value, bdk_type_value);
        UnwrapKeyBuilder result = new UnwrapKeyBuilder(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence3(message_digest_algorithm, mgf_algorithm, bdk_type);
        return result;
    }

    private static native long do_importBdkKeyBuilder(long session_ptr, int message_digest_algorithm_value, int mgf_algorithm_value, int bdk_type_value) throws Exception;

    /**
     * aes_key_size_bits is passed unchanged as a long. Java does no range or multiple-of-eight
     * check, so any value reaches native code.
     */
    public final CloudHsmCipher rsaAesWrap(HashAlgorithm message_digest_algorithm,
                                           HashAlgorithm mgf_algorithm,
                                           long aes_key_size_bits) throws Exception {
        int message_digest_algorithm_value = message_digest_algorithm.getValue();
        int mgf_algorithm_value = mgf_algorithm.getValue();
        long native_result = do_rsaAesWrap(mNativeObj,
                                           message_digest_algorithm_value,
                                           mgf_algorithm_value,
                                           aes_key_size_bits);
        CloudHsmCipher result = new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence2(message_digest_algorithm, mgf_algorithm);
        return result;
    }

    private static native long do_rsaAesWrap(long session_ptr,
                                             int message_digest_algorithm_value,
                                             int mgf_algorithm_value,
                                             long aes_key_size_bits) throws Exception;

    /**
     * Like the other RSA unwrap-init methods, this takes no arguments and declares no checked
     * exception.
     */
    public final CloudHsmCipher rsaAesUnwrapInit() {
        long native_result = do_rsaAesUnwrapInit(mNativeObj);
        return new CloudHsmCipher(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_rsaAesUnwrapInit(long session_ptr);

    /**
     * Combines rsaAesWrap's hash and key-size arguments with the wrapped key's type and class.
     * Only the hash objects are fenced, for the same reason as in rsaPkcsOaepUnwrapBuilder.
     */
    public final UnwrapKeyBuilder rsaAesUnwrapBuilder(HashAlgorithm message_digest_algorithm, HashAlgorithm mgf_algorithm, long aes_key_size_bits, KeyType wrapped_key_type, ObjectClassType wrapped_key_object_class) throws Exception {
        int message_digest_algorithm_value = message_digest_algorithm.getValue();
        int mgf_algorithm_value = mgf_algorithm.getValue();
        long native_result = do_rsaAesUnwrapBuilder(mNativeObj, message_digest_algorithm_value, mgf_algorithm_value, aes_key_size_bits, wrapped_key_type, wrapped_key_object_class);
        UnwrapKeyBuilder result = new UnwrapKeyBuilder(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence2(message_digest_algorithm, mgf_algorithm);
        return result;
    }

    private static native long do_rsaAesUnwrapBuilder(long session_ptr, int message_digest_algorithm_value, int mgf_algorithm_value, long aes_key_size_bits, KeyType wrapped_key_type, ObjectClassType wrapped_key_object_class) throws Exception;

    /**
     * The EC parameters come back as a native pointer wrapped in EcParameter, not as bytes.
     */
    public final EcParameter getEcParameter(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_getEcParameter(mNativeObj, key_ptr);
        EcParameter result = new EcParameter(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_getEcParameter(long session_ptr, long key_ptr) throws Exception;

    /**
     * The returned EcPoint wraps a native pointer. Its coordinates are not copied into Java here.
     */
    public final EcPoint getEcPointWithXAndYCoordinates(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        long native_result = do_getEcPointWithXAndYCoordinates(mNativeObj, key_ptr);
        EcPoint result = new EcPoint(InternalPointerMarker.RAW_PTR, native_result);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native long do_getEcPointWithXAndYCoordinates(
        long session_ptr, long key_ptr) throws Exception;

    /**
     * Unlike getEcPointWithXAndYCoordinates, the result is a Java byte array returned directly, so
     * nothing is wrapped before the fence.
     */
    public final byte[] getEncodedOfEcPoint(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        byte[] result = do_getEncodedOfEcPoint(mNativeObj, key_ptr);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native byte[] do_getEncodedOfEcPoint(long session_ptr,
                                                        long key_ptr) throws Exception;

    /**
     * Returns the X.509 (SubjectPublicKeyInfo) encoding of the Ed25519 public key.
     */
    public final byte[] getEncodedOfEd25519Point(CoreKey key) throws Exception {
        // Same flow as getEncodedOfEcPoint. The key is fenced after the bytes are returned.
        long key_ptr = key.mNativeObj;
        byte[] result = do_getEncodedOfEd25519Point(mNativeObj, key_ptr);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    /**
     * Native part of getEncodedOfEd25519Point.
     */
    private static native byte[] do_getEncodedOfEd25519Point(long session_ptr,
                                                             long key_ptr) throws Exception;

    /**
     * The peer's public point arrives as separate x and y coordinate arrays. Only private_key is a
     * handle, so it alone is fenced. The result is a Java byte array, not a key handle.
     */
    public final byte[] ecdhWithoutDerivation(CoreKey private_key, byte[] x, byte[] y) throws Exception {
        long private_key_ptr = private_key.mNativeObj;
        byte[] result = do_ecdhWithoutDerivation(mNativeObj, private_key_ptr, x, y);
        JNIReachabilityFence.reachabilityFence1(private_key);
        return result;
    }

    private static native byte[] do_ecdhWithoutDerivation(long session_ptr, long private_key_ptr, byte[] x, byte[] y) throws Exception;

    /**
     * The target KeyType is passed as an object reference. The key to use is not supplied here.
     */
    public final EcdhKeyDerivationBuilder initEcdhDerivedKeyBuilder(KeyType algorithm) throws Exception {
        long native_result = do_initEcdhDerivedKeyBuilder(mNativeObj, algorithm);
        return new EcdhKeyDerivationBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_initEcdhDerivedKeyBuilder(
        long session_ptr, KeyType algorithm) throws Exception;

    /**
     * Same shape as initEcdhDerivedKeyBuilder, but it creates an AES-CMAC KDF derivation builder.
     */
    public final AesCmacKdfKeyDerivationBuilder initAesCmacKdfDerivedKeyBuilder(KeyType algorithm) throws Exception {
        long native_result = do_initAesCmacKdfDerivedKeyBuilder(mNativeObj, algorithm);
        return new AesCmacKdfKeyDerivationBuilder(InternalPointerMarker.RAW_PTR, native_result);
    }

    private static native long do_initAesCmacKdfDerivedKeyBuilder(
        long session_ptr, KeyType algorithm) throws Exception;

    /**
     * Returns the public-key bytes straight from native code. The key is fenced afterwards.
     */
    public final byte[] rsaToPublicKeyDer(CoreKey key) throws Exception {
        long key_ptr = key.mNativeObj;
        byte[] result = do_rsaToPublicKeyDer(mNativeObj, key_ptr);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    private static native byte[] do_rsaToPublicKeyDer(long session_ptr,
                                                      long key_ptr) throws Exception;

    /**
     * Returns the X.509 (SubjectPublicKeyInfo) DER encoding of the ML-DSA public key.
     */
    public final byte[] mldsaToPublicKeyDer(CoreKey key) throws Exception {
        // Same flow as rsaToPublicKeyDer, using a different native entry point.
        long key_ptr = key.mNativeObj;
        byte[] result = do_mldsaToPublicKeyDer(mNativeObj, key_ptr);
        JNIReachabilityFence.reachabilityFence1(key);
        return result;
    }

    /**
     * Native part of mldsaToPublicKeyDer.
     */
    private static native byte[] do_mldsaToPublicKeyDer(long session_ptr,
                                                        long key_ptr) throws Exception;

    /**
     * A native result of zero is treated as not found. For example, a reference with no matching
     * key yields 0 and Optional.empty(), while any other value becomes a CoreKey that holds that
     * pointer.
     */
    public final Optional<CoreKey> findKeyByReference(long reference) throws Exception {
        long native_result = do_findKeyByReference(mNativeObj, reference);
        Optional<CoreKey> result;
        // This zero check is the only place here where a native result is tested. The other
        // factories wrap whatever long they receive.
        if (native_result != 0) {
            result = Optional.of(new CoreKey(InternalPointerMarker.RAW_PTR, native_result));
        } else {
            result = Optional.empty();
        }
        return result;
    }

    private static native long do_findKeyByReference(long session_ptr, long reference) throws Exception;

    /**
     * Synchronized, so two threads calling delete cannot both free the pointer. The first sees a
     * nonzero value, frees it and zeroes it, and the second then sees 0 and does nothing.
     */
    public synchronized void delete() {
        if (mNativeObj != 0) {
            do_delete(mNativeObj);
            // Zeroing after do_delete makes later calls, including the one from finalize, skip the
            // free. Without it, the same native pointer would be released twice.
            mNativeObj = 0;
        }
    }

    /**
     * Releases the native session when the Session is collected without an explicit delete. If
     * delete already ran, mNativeObj is 0 and this call does nothing.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            delete();
        }
        finally {
            // Runs in finally so the superclass finalizer still runs if delete throws.
            super.finalize();
        }
    }

    /**
     * Static and given only the pointer, so releasing the native object needs nothing from the
     * Java instance beyond its stored long.
     */
    private static native void do_delete(long me);

    /**
     * Takes ownership of ptr. From here on, this Session's delete or finalize is what releases it.
     */
    Session(InternalPointerMarker marker, long ptr) {
        // The marker is checked only when assertions are enabled with -ea. Otherwise any marker
        // value is accepted and ptr is stored as given.
        assert (marker == InternalPointerMarker.RAW_PTR);
        mNativeObj = ptr;
    }
}
