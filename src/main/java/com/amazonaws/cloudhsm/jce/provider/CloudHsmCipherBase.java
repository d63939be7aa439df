package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.CloudHsmCipher;
import com.amazonaws.cloudhsm.jce.jni.CoreKey;
import com.amazonaws.cloudhsm.jce.jni.Session;
import com.amazonaws.cloudhsm.jce.jni.UnwrapKeyBuilder;
import com.amazonaws.cloudhsm.jce.jni.exception.AddAttributeException;
import com.amazonaws.cloudhsm.jce.jni.exception.DataException;
import com.amazonaws.cloudhsm.jce.jni.exception.DataExceptionCause;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalException;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalExceptionCause;
import com.amazonaws.cloudhsm.jce.jni.exception.KeyUnwrapKeyNotSupportedException;
import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributePermissiveProfile;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttributesMap;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyType;
import com.amazonaws.cloudhsm.jce.provider.attributes.ObjectClassType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Base class used by the JCE API {@link javax.crypto.Cipher} to implement
 * encrypt/decrypt/wrap/unwrap support for CloudHSM keys.
 *
 * <p>Subclasses provide the supported modes, paddings and operation modes as well as the
 * creation of the underlying core cipher instance.
 */
abstract class CloudHsmCipherBase extends CipherSpi {

  /**
   * Owning provider; every key passed in must come from this same provider, checked through
   * KeyUtil.validateKeyProvider.
   */
  private final CloudHsmProvider provider;
  final CloudHsmLogger logger;

  /**
   * Set by setKey during engineInit and kept across operations, so wrap, unwrap and doFinal can
   * recreate the native cipher from it.
   */
  private Optional<CloudHsmKey> key = Optional.empty();
  /**
   * Present exactly while a native cipher instance exists; finalizeCoreCipherInstance clears it,
   * and endSession throws if it is already empty.
   */
  private Optional<Session> session = Optional.empty();
  /**
   * Native cipher is created lazily and deleted after every doFinal, wrap or unwrap, so an empty
   * value between operations is normal.
   */
  private Optional<CloudHsmCipher> cloudHsmCipher = Optional.empty();

  // Initialization vector. Once finalized, is the same value as cloudHsmCipher.cloneIv()
  private Optional<byte[]> iv = Optional.empty();
  /**
   * Attributes supplied through setKeyAttributes accumulate here across calls and override the
   * default creation attributes when a key is unwrapped.
   */
  private KeyAttributesMap unwrapKeyAttributes = new KeyAttributesMap();

  int opMode;

  String mode;

  String padding;

  /**
   * Constructor used for CipherSpi subclasses
   *
   * @param mode - Operation mode
   * @param padding - Padding scheme
   * @param provider - Provider implementation
   * @throws IllegalStateException - if provider was not initialized
   */
  CloudHsmCipherBase(Mode mode, Padding padding, CloudHsmProvider provider)
      throws IllegalStateException {
    // Checked before the logger is built, because building the logger reads the provider id and
    // cluster name.
    if (provider == null) {
      throw new IllegalStateException(ErrorMessages.PROVIDER_NOT_INITIALIZED.getMessage());
    }
    this.provider = provider;
    this.logger = new CloudHsmLogger(getClass(), this.provider.getId(), this.provider.getClusterName());
    this.mode = mode.toString();
    this.padding = padding.toString();
  }


  /**
   * Get set of supported operation modes for this cipher
   */
  abstract HashSet<String> getSupportedModes();

  /**
   * Get set of supported padding modes for this cipher
   */
  abstract HashSet<String> getSupportedPaddings();

  /**
   * Get set of supported operation types for which this cipher can be initialized
   */
  abstract HashSet<Integer> getSupportedOpModes();

  /**
   * Validate the provided AlgorithmParameterSpec, along with the defined mode, padding and opMode.
   * If invalid, an appropriate exception is thrown. Otherwise, create a default AlgorithmParameterSpec to be
   * used when initializing the cipher.
   *
   * @param algorithmParameterSpec - Optional AlgorithmParameterSpec
   * @throws InvalidAlgorithmParameterException - if the parameters are invalid for this cipher
   */
  protected abstract void initAlgorithmParamSpecOrCreateDefault(
      Optional<AlgorithmParameterSpec> algorithmParameterSpec) throws InvalidAlgorithmParameterException;

  /**
   * Invoke the JNI init cipher method
   *
   * @throws InvalidAlgorithmParameterException Invalid parameters passed to the Cipher
   */
  abstract Optional<CloudHsmCipher> initCipherInstance()
      throws InvalidAlgorithmParameterException;

  /**
   * Initializes the cipher for the given operation mode
   *
   * @param opmode          The opmode (-mode) of the cipher, as described in the {@link
   *                        javax.crypto.Cipher} class documentation.
   * @param key             Key used in intialization
   * @param secureRandom    Not used
   * @throws InvalidKeyException
   */
  @Override
  protected synchronized void engineInit(int opmode, Key key, SecureRandom secureRandom)
      throws InvalidKeyException {
    try {
      // Null spec lets the subclass create its default parameters, the same as calling init with
      // no parameters.
      engineInit(opmode, key, (AlgorithmParameterSpec) null, secureRandom);
    } catch (InvalidAlgorithmParameterException e) {
      // Not expected without parameters, so treat it as an internal error.
      throw new InternalException(InternalExceptionCause.UNEXPECTED_ERROR, e);
    }
  }

  /**
   * Initializes the cipher for the given operation mode
   *
   * @param opmode          The opmode (-mode) of the cipher, as described in the {@link
   *                        javax.crypto.Cipher} class documentation.
   * @param key             Key used in intialization
   * @param parameterSpec   Algorithm parameter spec or iv value
   * @param secureRandom    Not used
   * @throws InvalidKeyException
   */
  @Override
  protected synchronized void engineInit(int opmode, Key key,
      AlgorithmParameterSpec parameterSpec, SecureRandom secureRandom)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    // Re-init on a live instance deletes the old native cipher first; otherwise
    // initializeCoreCipherInstance would see it present and skip building one with the new key.
    if (cloudHsmCipher.isPresent()) {
      // Force finalization of existing cipher instance to release all sensitive data in Cipher.
      // This is required if engineInit was already called and used.
      cloudHsmCipher.get().delete();
      cloudHsmCipher = Optional.empty();
    }
    // Order matters: the op mode must be set before the parameter check, which validates against
    // it, and setKey comes last because validateKey builds the native cipher from mode, parameters
    // and key.
    setOpMode(opmode);
    initAlgorithmParamSpecOrCreateDefault(Optional.ofNullable(parameterSpec));
    setKey(key);
  }

  /**
   * Algorithms supported by the implementation do not have parameters. Therefore this method throws
   * an UnsupportedOperationException.
   *
   * @param key             The key for initialization
   * @param params          The algorithm parameters for configuring the cipher.
   * @param secureRandom    Not used
   * @throws InvalidKeyException                 If the key is invalid for this cipher.
   * @throws InvalidAlgorithmParameterException  If the params don't fit within the bounds of the
   *                                             cipher.
   * @throws UnsupportedOperationException       Algorithm does not have configuration parameters
   */
  @Override
  protected void engineInit(int opmode,
      Key key, AlgorithmParameters params, SecureRandom secureRandom)
      throws InvalidKeyException, InvalidAlgorithmParameterException {
    throw new UnsupportedOperationException(
        ErrorMessages.CIPHER_ALGORITHM_PARAMETERS_NOT_SUPPORTED.getMessage());
  }

  /**
   * Algorithms supported by the implementation do not have parameters. Therefore this method throws
   * an UnsupportedOperationException.
   *
   * @throws UnsupportedOperationException Algorithm does not have configuration parameters
   */
  @Override
  protected AlgorithmParameters engineGetParameters() {
    throw new UnsupportedOperationException(
        ErrorMessages.CIPHER_ALGORITHM_PARAMETERS_NOT_SUPPORTED.getMessage());
  }

  @Override
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
    logger.trace("Calling engineSetMode");
    HashSet<String> supportedModes = getSupportedModes();
    // Matching ignores case, but the string is stored as given, so "cbc" stays lower case in mode.
    if (supportedModes.stream().anyMatch(mode::equalsIgnoreCase)) {
      logger.trace("Setting mode: " + mode);
      this.mode = mode;
    } else {
      throw new NoSuchAlgorithmException(
          MessageFormat.format(ErrorMessages.CIPHER_OPERATION_MODE_NOT_SUPPORTED.getMessage(),
              mode));
    }
  }

  @Override
  protected void engineSetPadding(String padding) throws NoSuchPaddingException {
    logger.trace("Calling engineSetPadding");
    HashSet<String> supportedPaddings = getSupportedPaddings();
    if (supportedPaddings.stream().anyMatch(padding::equalsIgnoreCase)) {
      logger.trace("Setting padding: " + padding);
      this.padding = padding;
    } else {
      throw new NoSuchPaddingException(
          MessageFormat
              .format(ErrorMessages.CIPHER_NO_SUCH_PADDING_SUPPORTED.getMessage(), padding));
    }
  }

  /**
   * Returns the block size of the cipher in bytes.
   *
   * @return The block size of the cipher or 0 in case of stream ciphers.
   */
  @Override
  protected synchronized int engineGetBlockSize() {
    logger.trace("Calling engineGetBlockSize");
    // Recreates the native cipher if the previous doFinal already released it, so this works
    // between operations.
    initializeCoreCipherInstanceWhenEngineInitWasAlreadyCalled();
    return getCipherInstance().getBlockSize();
  }

  /**
   * Returns the size of the output buffer required for the final call.
   *
   * @param inputLength The num of bytes for which the output size must be computed
   * @return The required output buffer size
   * @throws UnsupportedOperationException Wrapping and unwrapping do not use an output buffer
   */
  @Override
  protected synchronized int engineGetOutputSize(int inputLength) {
    logger.trace(
        "Calling engineGetOutputSize for " + mode + "/" + padding);
    // Wrap and unwrap return whole arrays, so there is no output buffer size to report for them.
    if (opMode == Cipher.WRAP_MODE || opMode == Cipher.UNWRAP_MODE) {
      throw new UnsupportedOperationException(MessageFormat.format(
          ErrorMessages.CIPHER_OPERATION_UNSUPPORTED.getMessage(), opMode)
      );
    }
    // Always reports the final-call size, which is the JCE contract for getOutputSize.
    return getOutputSize(inputLength, true);
  }

  /**
   * Get the output size for the cloudHsmCipher with the given inputLength and isFinal parameters.
   *
   * @param inputLength
   * @param isFinal     Indicates whether the operation is an intermediate 'update' or the final 'doFinal' call.
   * @return The expected output size
   */
  protected int getOutputSize(int inputLength, boolean isFinal) {
    int outputSize = 0;
    initializeCoreCipherInstanceWhenEngineInitWasAlreadyCalled();
    try {
      outputSize = getCipherInstance().getOutputSize(inputLength, isFinal);
    } catch (Exception ex) {
      throw ErrorHandling.asCloudhsmException(ex);
    }
    return outputSize;
  }

  /**
   * Gets the initialization vector (IV) or null if this cipher does not use one for an operation.
   *
   * @return The initialization vector (IV)
   */
  @Override
  protected byte[] engineGetIV() {
    logger.trace("Calling engineGetIV");
    // While the native cipher is live its IV is current; after finalization the copy saved in iv
    // is returned. Both paths hand back a clone.
    if(cloudHsmCipher.isPresent()) {
      return cloudHsmCipher.get().cloneIv().orElse(null);
    }
    return iv.map(ivBytes -> ivBytes.clone()).orElse(null);
  }

  /**
   * Continues a multi-part update of the cipher.
   *
   * @param inBytes     The buffer containing the part for this update operation.
   * @param inputOffset The offset in input where the input starts.
   * @param inputLength Input Length
   * @return New buffer with result, or null if there is none
   * @throws DataException if inputOffset or inputLength is invalid
   */
  @Override
  protected synchronized byte[] engineUpdate(byte[] inBytes, int inputOffset, int inputLength) {
    logger.trace("Calling engineUpdate");
    // The check runs before the native cipher is recreated, so bad arguments fail without opening
    // a session.
    Validations.validateInputBufferForRead(inBytes, inputOffset, inputLength);
    initializeCoreCipherInstanceWhenEngineInitWasAlreadyCalled();
    CloudHsmCipher cipher = getCipherInstance();
    Optional<byte[]> result = Optional.empty();
    try {
      // addExact turns an int overflow of offset plus length into an ArithmeticException, reported
      // as a data length error instead of a wrapped copy range.
      final int copyDataUpto = Math.addExact(inputOffset, inputLength);
      // Extract a copy of the update data array since the JNI JCA cipher native methods accept the entire array buffer
      final byte[] updateData = Arrays.copyOfRange(inBytes, inputOffset, copyDataUpto);
      result = cipher.update(updateData);
    } catch (ArithmeticException exception) {
      throw new DataException(DataExceptionCause.DATA_LEN_RANGE,
              ErrorMessages.BUFFER_INPUT_OFFSET_OR_LENGTH_INVALID.getMessage(),
              exception);
    }
    catch (Exception exception) {
      throw ErrorHandling.asCloudhsmException(exception);
    }
    return result.orElse(null);
  }

  /**
   * Continues a multi-part update of the cipher.
   *
   * @param inBytes     The buffer containing the part for this update operation.
   * @param inputOffset The offset in input where the input starts.
   * @param inputLength Input length
   * @param outBytes    Output buffer
   * @param outOffset   Output offset
   * @return The number of bytes stored in outBytes
   * @throws ShortBufferException        if output buffer is not large enough to fit output
   * @throws IllegalArgumentException    outBytes is null
   */
  @Override
  protected synchronized int engineUpdate(byte[] inBytes, int inputOffset, int inputLength,
      byte[] outBytes, int outOffset) throws ShortBufferException {
    logger.trace("Calling engineUpdate with output buffer");
    // Sized with isFinal false, because update output can be smaller than final output.
    // The output check happens before the update, so a short buffer fails without consuming any
    // input.
    validateOutputBuffer(outBytes, outOffset, inputLength, false);
    // Calls the engineUpdate for input/output byte array
    byte[] result = engineUpdate(inBytes, inputOffset, inputLength);
    if (result == null) {
      return 0;
    }
    System.arraycopy(result, 0, outBytes, outOffset, result.length);
    return result.length;
  }

  /**
   * Perform final encrypt/decrypt operation on the available input
   *
   * @param inBytes     the input buffer
   * @param inputOffset the offset in input where the input actually starts
   * @param inputLength the input length
   * @throws IllegalStateException       if the cipher is in a wrong state (e.g., has not been
   *                                     initialized)
   * @throws IllegalBlockSizeException   if this cipher is a block cipher, no padding has been
   *                                     requested (only in encryption mode), and the total input
   *                                     length of the data processed by this cipher is not a
   *                                     multiple of block size
   * @throws BadPaddingException         if this cipher is in decryption mode, and (un)padding has
   *                                     been requested, but the decrypted data is not bounded by
   *                                     the appropriate padding bytes
   */
  @Override
  protected synchronized byte[] engineDoFinal(byte[] inBytes, int inputOffset, int inputLength)
      throws IllegalBlockSizeException, BadPaddingException {

    logger.trace("Calling engineDoFinal");
    ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
    byte[] updateData;

    initializeCoreCipherInstanceWhenEngineInitWasAlreadyCalled();
    // Support both engineDoFinal() and engineDoFinal(null, 0, 0)
    if (inBytes == null && inputOffset == 0 && inputLength == 0) {
      updateData = new byte[0];
    } else {
      updateData = validateAndGetUpdateData(inBytes, inputOffset, inputLength);
    }
    try {
      CloudHsmCipher cloudHsmCipher = getCipherInstance();
      Optional<byte[]> finalResult =
              Optional.empty();
      try {
        finalResult = cloudHsmCipher.doFinal(updateData);
      } catch (Exception exception) {
        throw ErrorHandling.asCloudhsmException(exception);
      }
      try {
        // An empty result makes get() throw NoSuchElementException, which is caught below; the
        // method then returns a zero-length array, never null.
        writeToBuffer(outputBuffer, finalResult.get());
      } catch (NoSuchElementException ex) {
        logger.info("No data returned for final call");
      }
    } finally {
      // The native cipher is released even when doFinal fails, so the next call starts a fresh
      // operation with the same key and the IV saved here.
      finalizeCoreCipherInstance();
    }
    return outputBuffer.toByteArray();
  }

  /**
   * Validate given input buffer byte array contents and return an internal copy
   * of the input data.
   */
  protected byte[] validateAndGetUpdateData(byte[] inBytes, int inputOffset, int inputLength) {
    Validations.validateInputBufferForRead(inBytes, inputOffset, inputLength);
    // Extract a copy of the update data array since the JNI JCA cipher native
    // methods accept the entire array buffer
    final int copyDataUpto = Math.addExact(inputOffset, inputLength);
    return Arrays.copyOfRange(inBytes, inputOffset, copyDataUpto);
  }

  /**
   * Perform final encrypt/decrypt operation on the available input
   *
   * @param inBytes     the input buffer
   * @param inputOffset the offset in input where the input actually starts
   * @param inputLength the input length
   * @param outBytes    the buffer for the result
   * @param outOffset   the offset in output where the result is stored
   * @return the number of bytes stored in output
   * @throws IllegalStateException       if the cipher is in a wrong state (e.g., has not been
   *                                     initialized)
   * @throws ShortBufferException        if the given output buffer is too small to hold the result
   * @throws IllegalBlockSizeException   if this cipher is a block cipher, no padding has been
   *                                     requested (only in encryption mode), and the total input
   *                                     length of the data processed by this cipher is not a
   *                                     multiple of block size
   * @throws BadPaddingException         if this cipher is in decryption mode, and (un)padding has
   *                                     been requested, but the decrypted data is not bounded by
   *                                     the appropriate padding bytes
   */
  @Override
  protected synchronized int engineDoFinal(byte[] inBytes, int inputOffset, int inputLength,
      byte[] outBytes, int outOffset)
      throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
    logger.trace("Calling engineDoFinal with output buffer");

    // The output check happens before the final call, so a short or null buffer fails without
    // completing the operation, and the caller can retry with a larger buffer.
    validateOutputBuffer(outBytes, outOffset, inputLength, true);
    byte[] result = engineDoFinal(inBytes, inputOffset, inputLength);
    if (result == null) {
      return 0;
    }
    // Example: a 32-byte result at offset 10 needs a buffer of at least 42 bytes.
    int expectedBufferSize = Math.addExact(result.length, outOffset);
    if (expectedBufferSize > outBytes.length) {
      throw new ShortBufferException(
          MessageFormat.format(ErrorMessages.BUFFER_TOO_SMALL.getMessage(), expectedBufferSize)
      );
    }
    System.arraycopy(result, 0, outBytes, outOffset, result.length);
    return result.length;
  }

  /* *********************************************************************
  Begin Key wrap/unwrap implementation
  ***********************************************************************/

  /**
   * Getting the key size is not supported
   */
  @Override
  protected int engineGetKeySize(Key key) throws InvalidKeyException {
    throw new UnsupportedOperationException(
        ErrorMessages.CIPHER_GET_KEY_SIZE_NOT_SUPPORTED.getMessage());
  }

  /**
   * Wraps a provided cloudHSM key.
   *
   * @param key Key to wrap. Must be a CloudHSM key instance.
   * @return Wrapped key
   * @throws InvalidKeyException         - the key is null or is not a CloudHSM key
   * @throws IllegalArgumentException    - the core cipher throws an
   *                                     InvalidAlgorithmParameterException
   * @throws UnsupportedOperationException - When Algorithm does not support wrapping
   */
  @Override
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
    if (key == null) {
      throw new InvalidKeyException(ErrorMessages.KEY_REQUIRED_FOR_THIS_OPERATION.getMessage());
    } else if (!(key instanceof CloudHsmKey)) {
      throw new InvalidKeyException(
          ErrorMessages.CIPHER_NON_CLOUDHSM_KEY_NOT_SUPPORTED.getMessage());
    }
    // The key being wrapped must belong to this provider, the same rule applied to the wrapping
    // key in setKey.
    KeyUtil.validateKeyProvider((CloudHsmKey) key, getProvider());
    initializeCoreCipherInstanceWhenEngineInitWasAlreadyCalled();
    byte[] result = null;
    try {
      // The first argument is the key from init, the wrapping key; the second is the key being
      // wrapped.
      result = getCipherInstance().wrap(getCloudHsmKey().getCoreKey(),
          ((CloudHsmKey) key).getCoreKey());
    } catch (InvalidAlgorithmParameterException e) {
      throw new IllegalArgumentException(e);
    } catch (Exception e) {
      throw ErrorHandling.asCloudhsmException(e);
    } finally {
      finalizeCoreCipherInstance();
    }
    return result;
  }

  /**
   * Unwraps a provided wrapped key into a CloudHSM key.
   *
   * @param wrappedKey          Wrapped key bytes.
   * @param wrappedKeyAlgorithm Algorithm of wrapped key
   * @param wrappedKeyType      Type of key to set the supplied key to
   * @return Key object for key type
   * @throws NoSuchAlgorithmException - If the wrappedKeyAlgorithm or the wrappedKeyType is not
   *                                  supported
   * @throws InvalidKeyException      - If the wrappedKey is null.
   */
  @Override
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
      throws InvalidKeyException, NoSuchAlgorithmException {
    if (wrappedKey == null) {
      throw new InvalidKeyException(ErrorMessages.KEY_TO_UNWRAP_IS_NULL.getMessage());
    }

    final Algorithm algorithm;
    final KeyType keyType;
    final ObjectClassType objectClass;
    try {
      // An unknown algorithm name and an algorithm without a key type both report as
      // NoSuchAlgorithmException, listing the valid KeyType names.
      algorithm = Algorithm.fromString(wrappedKeyAlgorithm);
      keyType = KeyUtil.getKeyType(algorithm);
    } catch (IllegalArgumentException e) {
      throw new NoSuchAlgorithmException(MessageFormat.format(
          ErrorMessages.KEY_ALGORITHM_VALUE_INVALID.getMessage(),
          Arrays.stream(KeyType.values()).map(Enum::name).collect(Collectors.joining(",")),
          wrappedKeyAlgorithm));
    }

    try {
      // Only Cipher.PUBLIC_KEY, PRIVATE_KEY or SECRET_KEY are listed as valid values in the error
      // message.
      objectClass = KeyUtil.getObjectClass(wrappedKeyType);
    } catch (IllegalArgumentException e) {
      throw new NoSuchAlgorithmException(MessageFormat.format(
          ErrorMessages.KEY_ALGORITHM_VALUE_INVALID.getMessage(),
          String.format("[%d, %d, %d]", Cipher.PUBLIC_KEY, Cipher.PRIVATE_KEY, Cipher.SECRET_KEY),
          wrappedKeyType));
    }

    initializeCoreCipherInstanceWhenEngineInitWasAlreadyCalled();
    CoreKey result = null;
    try {
      // Asked before attributes are built; the base implementation throws
      // UnsupportedOperationException, which the RuntimeException clause below passes through
      // unchanged.
      UnwrapKeyBuilder builder = getUnwrapKeyBuilder(keyType, objectClass);
      KeyAttributesMap unwrapKeySpec = getCreateKeyAttributesMap(objectClass);
      // Apply any user provided unwrap key attributes over the created key attributes
      unwrapKeySpec.putAll(unwrapKeyAttributes);
      List<CoreAttribute> coreAttributes =
          AttributesUtils.convertKeyAttributesMapToCoreAttributes(unwrapKeySpec);
      for (CoreAttribute attribute : coreAttributes) {
        builder.addAttribute(attribute);
      }
      result = builder.unwrap(getCloudHsmKey().getCoreKey(), wrappedKey);
    } catch (InvalidAlgorithmParameterException e) {
      throw new IllegalArgumentException(e);
    } catch (RuntimeException | KeyUnwrapKeyNotSupportedException e) {
      throw e;
    } catch (Exception e) {
      throw ErrorHandling.asCloudhsmException(e);
    } finally {
      finalizeCoreCipherInstance();
    }

    return KeyUtil.getCloudHsmKey(result, algorithm, objectClass, getProvider());
  }

  /* *********************************************************************
  End Key wrap/unwrap implementation
  ***********************************************************************/

  private KeyAttributesMap getCreateKeyAttributesMap(ObjectClassType objectClass) {
    // Private keys take the private half of the key-pair defaults; public and secret keys both use
    // the single-key defaults.
    return (objectClass == ObjectClassType.PRIVATE_KEY) ?
        KeyAttributePermissiveProfile.KEY_PAIR_CREATION.getKeyPairDefaultsMap().getPrivate() :
        KeyAttributePermissiveProfile.KEY_CREATION.getKeyDefaultsMap();
  }

  /**
   * Return the UnwrapKeyBuilder for the specified key type and object class, or throw
   * UnsupportedOperationException if not supported.
   */
  protected UnwrapKeyBuilder getUnwrapKeyBuilder(KeyType keyType, ObjectClassType objectClassType)
      throws Exception {
    // Unwrap is not supported. Child classes override this for supported implementations.
    throw new UnsupportedOperationException();
  }

  /**
   * set OpMode for cipher
   * @param opMode
   */
  private void setOpMode(int opMode) {
    HashSet<Integer> supportedOpModes = getSupportedOpModes();
    // Unsupported op modes throw UnsupportedOperationException, not InvalidKeyException or
    // InvalidParameterException.
    if (supportedOpModes.contains(opMode)) {
      logger.trace("Setting op mode " + opMode);
      this.opMode = opMode;
    } else {
      throw new UnsupportedOperationException(MessageFormat.format(
          ErrorMessages.CIPHER_OP_MODE_NOT_SUPPORTED.getMessage(), opMode)
      );
    }
  }

  private void setKey(Key key) throws InvalidKeyException,
      InvalidAlgorithmParameterException {
    // Validate whether the key is null and throw invalidKeyException
    if (key == null) {
      throw new InvalidKeyException(ErrorMessages.KEY_REQUIRED_FOR_THIS_OPERATION.getMessage());
    }
    if (key instanceof CloudHsmKey) {
      KeyUtil.validateKeyProvider((CloudHsmKey) key, getProvider());
      // The key is stored before validateKey runs, because initCipherInstance reads it through
      // getCloudHsmKey.
      this.key = Optional.of((CloudHsmKey) key);
      validateKey((CloudHsmKey) key);
    } else {
      throw new InvalidKeyException(
          ErrorMessages.CIPHER_NON_CLOUDHSM_KEY_NOT_SUPPORTED.getMessage());
    }
  }

  /**
   * Validate whether the key can be used for the cryptographic operation.
   * <p>
   * The default method ensures that the core cipher instance can be created,
   * which performs a check that the key is valid and correct and supported for
   * the operation type.
   */
  protected void validateKey(CloudHsmKey key) throws InvalidAlgorithmParameterException {
    // Building the native cipher here makes an unusable key or parameters fail during init, not on
    // the first operation.
    initializeCoreCipherInstance();
  }

  /**
   * Get a session and use it to initialize the core JNI cipher instance
   *
   * @throws InvalidAlgorithmParameterException
   */
  private void initializeCoreCipherInstance()
      throws InvalidAlgorithmParameterException {
    // A no-op when a cipher already exists, so callers can invoke it before every operation.
    if (!cloudHsmCipher.isPresent()) {
      this.session = Optional.of(getProvider().getSession());
      // The session is recorded first because subclasses create the cipher through getSession.
      this.cloudHsmCipher = initCipherInstance();
    }
  }

  /**
   * Deinitialize and remove all sensitive data stored in Cipher
   * The core internal cipher instance is freed and will be reinitialized on the next operation
   * that needs it.
   */
  private void finalizeCoreCipherInstance() {
    // The session must be released first; this throws if the operation was already finalized, so a
    // second finalization fails before the cipher is touched.
    endSession();

    CloudHsmCipher cloudHsmCipher = this.cloudHsmCipher
        .orElseThrow(() -> new IllegalStateException(
            ErrorMessages.CIPHER_OPERATION_ALREADY_FINALIZED.getMessage()));

    // Store the updated iv
    this.iv = cloudHsmCipher.cloneIv();

    // Force release of any sensitive data in the native cipher instance
    cloudHsmCipher.delete();
    this.cloudHsmCipher = Optional.empty();
    logger.debug("CloudHsmCipher Instance reset");
  }

  private CloudHsmCipher getCipherInstance() {
    return cloudHsmCipher.orElseThrow(() ->
        new IllegalStateException(ErrorMessages.CIPHER_OPERATION_NOT_INITIALIZED.getMessage()));
  }

  /**
   * Get the CloudHsmKey instance currently initialized for the cipher instance
   *
   * @return CloudHsmKey
   */
  protected CloudHsmKey getCloudHsmKey() {
    return key.orElseThrow(() ->
        new IllegalStateException(ErrorMessages.CIPHER_OPERATION_NOT_INITIALIZED.getMessage()));
  }

  protected Session getSession() {
    return session.orElseThrow(() ->
        new IllegalStateException(ErrorMessages.CIPHER_OPERATION_NOT_INITIALIZED.getMessage()));
  }

  protected CloudHsmProvider getProvider() {
    return provider;
  }

  // Throw an ISE with correct message for invalid cipher state
  protected <T> T require(Optional<T> property) {
    // A null Optional is treated the same as an empty one.
    if (property == null || !property.isPresent()) {
      throw new IllegalStateException(ErrorMessages.CIPHER_OPERATION_NOT_INITIALIZED.getMessage());
    }
    // We know the Optional is present so we can use get().
    return property.get();
  }


  /**
   * Releases the session reference associated with this Cipher Operation
   *
   * @throws IllegalStateException if there is no session
   */
  private void endSession() {
    this.session
        .orElseThrow(() -> new IllegalStateException(
            ErrorMessages.CIPHER_OPERATION_ALREADY_FINALIZED.getMessage()));
    logger.debug("Session reference released");
    // Only this reference is dropped; the session object itself is not closed here.
    this.session = Optional.empty();
  }

  /**
   * Validates whether the output buffer destination that's passed in is valid and is large enough to
   * hold the result of the cloudHsmCipher.
   * <p>
   * This validation is done by checking whether the buffer is null, and then insuring the size of
   * the buffer is Greater than or equal to the specified output length. The output length is
   * calculated from the incoming getOutputSize function call. If any of these checks are not met,
   * the corresponding exception is thrown.
   * </p>
   *
   * @param destination       Destination buffer to validate
   * @param destinationOffset Offset from buffer where result should be written
   * @param inputLength       Input size
   * @param isFinal           Indicates whether the operation is an update or final call.
   * @throws ShortBufferException     - Destination is not large enough to hold the result
   * @throws IllegalArgumentException - Destination is null
   */
  private void validateOutputBuffer(byte[] destination, int destinationOffset, int inputLength,
      boolean isFinal) throws ShortBufferException {
    if (destination == null) {
      throw new IllegalArgumentException(ErrorMessages.OUTPUT_BUFFER_CANNOT_BE_NULL.getMessage());
    }
    logger.trace("destination buffer is not null");

    // This may recreate the native cipher as a side effect of asking for its size.
    int expectedOutputSize = getOutputSize(inputLength, isFinal);
    logger.trace(MessageFormat
        .format("Expected output size is {0} with inputLength {1} and isFinal {2}",
            expectedOutputSize, inputLength, isFinal));

    // Check if the buffer is large enough to hold all of the encrypted data
    int expectedBufferSize = Math.addExact(expectedOutputSize, destinationOffset);
    if (expectedBufferSize > destination.length) {
      throw new ShortBufferException(
          MessageFormat.format(ErrorMessages.BUFFER_TOO_SMALL.getMessage(), expectedBufferSize)
      );
    }
  }

  private static void writeToBuffer(ByteArrayOutputStream buff, byte[] data) {
    try {
      // ByteArrayOutputStream does not raise IOException in practice; the catch only satisfies the
      // checked signature.
      buff.write(data);
    } catch (IOException ex) {
      throw new InternalException(InternalExceptionCause.UNEXPECTED_ERROR,
          ErrorMessages.ERROR_WRITING_TO_INTERNAL_BUFFER.getMessage());
    }
  }

  /**
   * Similar to initializeCoreCipherInstance but used in contexts where validation of key
   * and parameters was already done in engineInit and throwing an exception for invalid arguments
   * does not make sense. An internal error is thrown however in case of a fatal state
   * inconsistency.
   *
   * @throws InternalException in case of an internal error which prevents the cipher instance
   *                           from being initialized properly.
   */
  private void initializeCoreCipherInstanceWhenEngineInitWasAlreadyCalled() {
    // After a successful engineInit the same key and parameters are reused, so a parameter failure
    // here means inconsistent state, not bad input.
    try {
      initializeCoreCipherInstance();
    } catch (InvalidAlgorithmParameterException e) {
      // Should never happen normally, so assume an internal error
      throw new InternalException(InternalExceptionCause.UNEXPECTED_ERROR,
              ErrorMessages.UNEXPECTED_ERROR.getMessage(), e);
    }
  }

  /**
   * Sets the IV. A null or empty value clears it.
   *
   * @param iv IV value to use in the operation
   */
  protected synchronized void setIv(byte[] iv) {
    if (iv == null || iv.length == 0) {
      this.iv = Optional.empty();
    } else {
      // The array is stored as is, not copied; engineGetIV clones it on the way out.
      this.iv = Optional.of(iv);
    }
  }

  /**
   * Sets the IV to the value returned from {@link CloudHsmCipher#cloneIv()}
   */
  protected synchronized void setIvFromCipherInstance() {
    // Requires a live native cipher, otherwise getCipherInstance throws IllegalStateException.
    setIv(getCipherInstance().cloneIv().orElse(null));
  }

  /**
   * Gets the iv. Same as {@link #engineGetIV()} but returns the Optional object.
   * @return IV associated with this cipher object, or Optional.empty() if none.
   */
  protected synchronized Optional<byte[]> getIv() {
    // Keeps the engineGetIV rule that a live cipher's IV takes priority over the stored one.
    return Optional.ofNullable(engineGetIV());
  }

  /**
   * Set key attributes and throw {@link InvalidAlgorithmParameterException} if
   * invalid argument is passed.
   */
  protected void setKeyAttributes(KeyAttributesMap keyAttributesMap)
      throws InvalidAlgorithmParameterException {
    try {
      // Invalid attributes are reported as InvalidAlgorithmParameterException, matching the other
      // init-time errors.
      unwrapKeyAttributes.putAll(keyAttributesMap);
    } catch(InvalidParameterException | AddAttributeException e) {
      throw new InvalidAlgorithmParameterException(e);
    }
  }
}
