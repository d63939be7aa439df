/*
 * Checks the provider's validation helpers and name mappings without opening any HSM session:
 * digest names to DigestMechanism values, byte-array offset and length ranges, and unwrap
 * algorithm names to key types.
 */
package com.amazonaws.cloudhsm.jce.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.amazonaws.cloudhsm.jce.jni.DigestMechanism;
import com.amazonaws.cloudhsm.jce.jni.exception.DataException;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyType;

import java.security.InvalidAlgorithmParameterException;

import org.junit.jupiter.api.Test;

class ValidationsTest {

    @Test
    void digestNamesMapToMechanisms() throws Exception {
        assertEquals(DigestMechanism.SHA1, Validations.validateDigestString("SHA-1"));
        // Names are expected to match regardless of case or hyphen: sha256 gives the same result
        // as SHA-256.
        assertEquals(DigestMechanism.SHA256, Validations.validateDigestString("sha256"));
        assertEquals(DigestMechanism.SHA512, Validations.validateDigestString("SHA-512"));
        assertThrows(InvalidAlgorithmParameterException.class, () -> Validations.validateDigestString("MD5"));
        // null is refused with the same checked exception as an unknown name, not a
        // NullPointerException.
        assertThrows(InvalidAlgorithmParameterException.class, () -> Validations.validateDigestString(null));
    }

    @Test
    void bufferRangesAreChecked() {
        // Offset 1 plus length 3 ends exactly at the array length of 4, the edge of the valid
        // range.
        Validations.validateInputBufferForRead(new byte[4], 1, 3);
        // A null buffer is an argument error, while the bad ranges below are DataException.
        assertThrows(IllegalArgumentException.class, () -> Validations.validateInputBufferForRead(null, 0, 0));
        assertThrows(DataException.class, () -> Validations.validateInputBufferForRead(new byte[4], -1, 2));
        // 2 + 3 = 5 runs past the length of 4.
        assertThrows(DataException.class, () -> Validations.validateInputBufferForRead(new byte[4], 2, 3));
        // Adding 2 to Integer.MAX_VALUE overflows to a negative sum, so this expects the check to
        // refuse it rather than be fooled by the wrap.
        assertThrows(DataException.class, () -> Validations.validateInputBufferForRead(new byte[4], Integer.MAX_VALUE, 2));
    }

    @Test
    void unwrapAlgorithmNamesMapToKeyTypes() {
        assertEquals(KeyType.AES, KeyUtil.getKeyType(Algorithm.fromString("aes")));
        // EdDSA names are expected to map to the EC key type.
        assertEquals(KeyType.EC, KeyUtil.getKeyType(Algorithm.fromString("EdDSA")));
        assertEquals(KeyType.GENERIC_SECRET, KeyUtil.getKeyType(Algorithm.fromString("HmacSHA256")));
        assertThrows(IllegalArgumentException.class, () -> Algorithm.fromString("Blowfish"));
    }
}
