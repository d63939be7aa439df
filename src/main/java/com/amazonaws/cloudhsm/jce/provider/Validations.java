package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.DigestMechanism;
import com.amazonaws.cloudhsm.jce.jni.exception.DataException;
import com.amazonaws.cloudhsm.jce.jni.exception.DataExceptionCause;

import java.security.InvalidAlgorithmParameterException;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Static checks on arguments passed to the provider's services.
 */
final class Validations {

    /** Static helpers only. */
    private Validations() {}

    /**
     * Maps a digest name such as "SHA-256" or "sha256" to its digest mechanism, ignoring case.
     *
     * @param digest the digest name
     * @return the digest mechanism
     * @throws InvalidAlgorithmParameterException if the name is null or not a supported digest
     */
    static DigestMechanism validateDigestString(final String digest) throws InvalidAlgorithmParameterException {
        // A null name skips the switch and reaches the throw below, so null is rejected like an
        // unknown name.
        if (digest != null) {
            // Locale.ROOT keeps the match independent of the default locale, so "sha-256",
            // "Sha256" and "SHA-256" all match.
            switch (digest.toUpperCase(Locale.ROOT)) {
                case "SHA-1":
                case "SHA1":
                    return DigestMechanism.SHA1;
                case "SHA-224":
                case "SHA224":
                    return DigestMechanism.SHA224;
                case "SHA-256":
                case "SHA256":
                    return DigestMechanism.SHA256;
                case "SHA-384":
                case "SHA384":
                    return DigestMechanism.SHA384;
                case "SHA-512":
                case "SHA512":
                    return DigestMechanism.SHA512;
                default:
                    break;
            }
        }
        // The rejected name, possibly null, fills the template's argument.
        throw new InvalidAlgorithmParameterException(
                MessageFormat.format(ErrorMessages.SIGNATURE_RSA_PSS_INVALID_DIGEST.getMessage(), digest));
    }

    /**
     * Checks that {@code length} bytes starting at {@code offset} can be read from the buffer.
     *
     * @param buffer the input buffer
     * @param offset the first byte to read
     * @param length the number of bytes to read
     * @throws IllegalArgumentException if the buffer is null
     * @throws DataException if the offset or length is negative or the range passes the end of the buffer
     */
    static void validateInputBufferForRead(final byte[] buffer, final int offset, final int length) {
        if (buffer == null) {
            throw new IllegalArgumentException(ErrorMessages.INPUT_BUFFER_CANNOT_BE_NULL.getMessage());
        }
        // Negative values are reported as a data-length error, not as IllegalArgumentException
        // like a null buffer.
        if (offset < 0 || length < 0) {
            throw new DataException(DataExceptionCause.DATA_LEN_RANGE,
                    ErrorMessages.BUFFER_INPUT_OFFSET_OR_LENGTH_CANT_BE_NEGATIVE.getMessage());
        }
        // Written as a subtraction so that offset + length cannot overflow.
        if (offset > buffer.length - length) {
            // Example: for a buffer of 10, offset 8 and length 3 give 8 > 7, so this throws;
            // offset 7 passes and reads bytes 7 to 9. Length 0 at offset 10 also passes.
            throw new DataException(DataExceptionCause.DATA_LEN_RANGE,
                    ErrorMessages.BUFFER_INPUT_OFFSET_OR_LENGTH_INVALID.getMessage());
        }
    }
}
