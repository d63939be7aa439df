package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CloudHsmSignature;
import com.amazonaws.cloudhsm.jce.jni.CloudHsmVerify;
import com.amazonaws.cloudhsm.jce.jni.Session;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.Arrays;
import java.util.Optional;

/**
 * Base class of the provider's {@link java.security.Signature} implementations. An operation
 * starts on the first update (or at sign/verify for an empty message), holding a session and a
 * native sign or verify instance, and both are released when the operation ends.
 */
public abstract class CloudHsmSignatureBase extends SignatureSpi {
    /** Operation mode after engineInitSign. */
    static final int SIGN_MODE = 1;

    /** Operation mode after engineInitVerify. */
    static final int VERIFY_MODE = 2;

    /** Current operation mode: 0 until initialized, then SIGN_MODE or VERIFY_MODE. */
    int opMode;

    /** Key given at initialization. */
    Optional<CloudHsmKey> key = Optional.empty();

    /** Session held while an operation runs; empty otherwise. */
    Optional<Session> session = Optional.empty();

    /** Native sign instance of the running sign operation. */
    private Optional<CloudHsmSignature> signInstance = Optional.empty();

    /** Native verify instance of the running verify operation. */
    private Optional<CloudHsmVerify> verifyInstance = Optional.empty();

    /** Provider that owns this signature; keys must belong to it. */
    private final CloudHsmProvider provider;

    /**
     * @param provider the owning provider
     * @throws IllegalStateException if the provider is null
     */
    protected CloudHsmSignatureBase(final CloudHsmProvider provider) throws IllegalStateException {
        // Checked here so that getProvider and the key ownership check in setKey can rely on a
        // non-null provider.
        if (provider == null) {
            throw new IllegalStateException(ErrorMessages.PROVIDER_NOT_INITIALIZED.getMessage());
        }
        this.provider = provider;
    }

    /**
     * @return the owning provider
     */
    protected CloudHsmProvider getProvider() {
        return provider;
    }

    /**
     * @return the key given at initialization
     * @throws IllegalStateException if no key was given
     */
    CloudHsmKey getCloudHsmKey() {
        // This stays empty until setKey succeeds, so calling it before any successful init throws
        // IllegalStateException.
        return key.orElseThrow(() -> new IllegalStateException(
                ErrorMessages.SIGNATURE_OPERATION_NOT_INITIALIZED.getMessage()));
    }

    /**
     * @return the session of the running operation
     * @throws IllegalStateException if no session is held
     */
    Session getSession() {
        // A session is present only from startOperationIfNeeded until releaseOperation, so the
        // native instance factories may call this but code outside a running operation may not.
        return session.orElseThrow(() -> new IllegalStateException(
                ErrorMessages.SIGNATURE_OPERATION_NOT_INITIALIZED.getMessage()));
    }

    /**
     * Checks the key and stores it.
     *
     * @param key the key to use
     * @throws InvalidKeyException if the key is null, not a CloudHSM key or of another provider
     */
    protected void setKey(final Key key) throws InvalidKeyException {
        if (key == null) {
            // A null key gets its own message here; the instanceof test below would also reject
            // it, but with other text.
            throw new InvalidKeyException(ErrorMessages.SIGNATURE_KEY_REQUIRED_FOR_THIS_OPERATION.getMessage());
        }
        if (!(key instanceof CloudHsmKey)) {
            throw new InvalidKeyException(ErrorMessages.SIGNATURE_NON_CLOUDHSM_KEY_NOT_SUPPORTED.getMessage());
        }
        // The key is stored only after the provider check passes. If any check throws, the key
        // from an earlier initialization stays in place.
        KeyUtil.validateKeyProvider((CloudHsmKey) key, provider);
        this.key = Optional.of((CloudHsmKey) key);
    }

    /**
     * Creates the native sign instance; called when a sign operation starts.
     *
     * @return the instance, or empty if signing is not supported
     */
    Optional<CloudHsmSignature> initSignatureInstance() {
        return Optional.empty();
    }

    /**
     * Creates the native verify instance; called when a verify operation starts.
     *
     * @return the instance, or empty if verifying is not supported
     */
    Optional<CloudHsmVerify> initVerifyInstance() {
        return Optional.empty();
    }

    /**
     * Ends any running operation and initializes for signing with the given key.
     */
    @Override
    protected void engineInitSign(final PrivateKey privateKey) throws InvalidKeyException {
        // The earlier operation is released before the new key is checked, so its native instance
        // is deleted even when the new key is rejected.
        releaseOperation();
        // The mode changes before setKey runs. If setKey throws, the mode is already switched
        // while the stored key is unchanged.
        opMode = SIGN_MODE;
        setKey(privateKey);
    }

    /**
     * Ends any running operation and initializes for verifying with the given key.
     */
    @Override
    protected void engineInitVerify(final PublicKey publicKey) throws InvalidKeyException {
        releaseOperation();
        opMode = VERIFY_MODE;
        setKey(publicKey);
    }

    /**
     * Updates the running operation with one byte.
     */
    @Override
    protected void engineUpdate(final byte b) throws SignatureException {
        engineUpdate(new byte[] {b}, 0, 1);
    }

    /**
     * Updates the running operation with the given bytes, starting it if none runs.
     */
    @Override
    protected void engineUpdate(final byte[] b, final int off, final int len) throws SignatureException {
        // Validated before startOperationIfNeeded, so a bad offset or length never opens a
        // session.
        Validations.validateInputBufferForRead(b, off, len);
        startOperationIfNeeded();
        // Only the requested slice is passed on. For example, off 2 and len 3 copy indexes 2 to 4
        // into a new 3-byte array.
        final byte[] input = Arrays.copyOfRange(b, off, off + len);
        try {
            // startOperationIfNeeded either leaves exactly one instance present for the current
            // mode or throws, so the else branch always finds a verify instance.
            if (signInstance.isPresent()) {
                signInstance.get().update(input);
            } else {
                verifyInstance.get().update(input);
            }
        } catch (SignatureException e) {
            // Signature failures pass through unchanged. A failing update does not release the
            // operation, so the session and native instance stay held until sign, verify or a new
            // init.
            throw e;
        } catch (Exception e) {
            // Other exceptions become unchecked through ErrorHandling, since this method declares
            // only SignatureException.
            throw ErrorHandling.asCloudhsmException(e);
        }
    }

    /**
     * Finishes the sign operation (an empty message is allowed) and releases it.
     */
    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            // With no earlier update the operation starts here, which is how an empty message gets
            // signed.
            startOperationIfNeeded();
            // In verify mode no sign instance exists, so this throws IllegalStateException and the
            // finally still releases the verify operation.
            return signInstance.orElseThrow(() -> new IllegalStateException(
                    ErrorMessages.SIGNATURE_OPERATION_NOT_INITIALIZED.getMessage())).doFinal();
        } catch (RuntimeException e) {
            // Unchecked exceptions, including the not-initialized IllegalStateException, escape as
            // they are rather than as SignatureException.
            throw e;
        } catch (Exception e) {
            throw new SignatureException(e);
        } finally {
            // The operation is released on success and on failure alike, so the next update starts
            // a fresh operation with the same key and mode.
            releaseOperation();
        }
    }

    /**
     * Finishes the verify operation (an empty message is allowed) and releases it.
     */
    @Override
    protected boolean engineVerify(final byte[] sigBytes) throws SignatureException {
        try {
            startOperationIfNeeded();
            // In sign mode no verify instance exists, so this throws IllegalStateException and the
            // sign operation is released.
            return verifyInstance.orElseThrow(() -> new IllegalStateException(
                    ErrorMessages.SIGNATURE_OPERATION_NOT_INITIALIZED.getMessage())).doFinal(sigBytes);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SignatureException(e);
        } finally {
            // As in engineSign, a failed verify also ends the operation, and the object stays
            // initialized for another message.
            releaseOperation();
        }
    }

    /**
     * Not supported.
     *
     * @throws InvalidParameterException always
     */
    @Override
    @Deprecated
    protected void engineSetParameter(final String param, final Object value) throws InvalidParameterException {
        throw new InvalidParameterException(ErrorMessages.SIGNATURE_ALGORITHM_PARAMETERS_NOT_SUPPORTED.getMessage());
    }

    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    @Deprecated
    protected Object engineGetParameter(final String param) throws InvalidParameterException {
        throw new UnsupportedOperationException(ErrorMessages.SIGNATURE_ALGORITHM_PARAMETERS_NOT_SUPPORTED.getMessage());
    }

    /**
     * Starts an operation in the current mode unless a session is already held.
     *
     * @throws IllegalStateException if not initialized or no native instance was created
     */
    private void startOperationIfNeeded() {
        // A held session marks a running operation. The mode is not checked again, so updates keep
        // feeding the instance created when the operation started.
        if (session.isPresent()) {
            return;
        }
        // The session is stored before the factories run because they reach it through getSession.
        session = Optional.of(provider.getSession());
        // This stays false when opMode is 0, when a factory returns empty, or when a factory
        // throws; the finally then drops the session and any instance.
        boolean started = false;
        try {
            if (opMode == SIGN_MODE) {
                signInstance = initSignatureInstance();
                started = signInstance.isPresent();
            } else if (opMode == VERIFY_MODE) {
                verifyInstance = initVerifyInstance();
                started = verifyInstance.isPresent();
            }
        } finally {
            if (!started) {
                releaseOperation();
            }
        }
        // Thrown only after the release above, so a failed start never leaves a session held. An
        // exception from a factory propagates in place of this one.
        if (!started) {
            throw new IllegalStateException(ErrorMessages.SIGNATURE_OPERATION_NOT_INITIALIZED.getMessage());
        }
    }

    /**
     * Deletes the native instances of the running operation, if any, and drops the session.
     */
    private void releaseOperation() {
        // Native instances are deleted before their references are dropped. At most one of the two
        // is present.
        signInstance.ifPresent(CloudHsmSignature::delete);
        verifyInstance.ifPresent(CloudHsmVerify::delete);
        signInstance = Optional.empty();
        verifyInstance = Optional.empty();
        session = Optional.empty();
    }
}
