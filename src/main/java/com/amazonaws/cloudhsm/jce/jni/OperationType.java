/*
 * Names every HSM operation as a fixed int, 0 through 88, across 89 constants. getValue sends the
 * int to native code and fromInt maps an int back to its constant. Both directions rely on the
 * same numbers: each constructor argument must match its case label in fromInt. For example,
 * fromInt(53) returns MLDSA_KEY_GENERATE, whose getValue() is 53 again. A new operation therefore
 * needs a constant and a matching case added together.
 */
package com.amazonaws.cloudhsm.jce.jni;

/*
 * This enum contains all the possible operations that can be done in the HSM.
 */

public enum OperationType {
    /**
     * AES cipher modes take 0–18 and are grouped by mode: CBC, CTR, ECB, GCM, then the CLOUD_HSM
     * variants of GCM. Padded and unpadded forms have separate values.
     */
    AES_CBC_ENCRYPT(0),
    AES_CBC_DECRYPT(1),
    AES_CBC_PKCS7_PADDING_ENCRYPT(2),
    AES_CBC_PKCS7_PADDING_DECRYPT(3),
    AES_CBC_UNWRAP(4),
    AES_CTR_ENCRYPT(5),
    AES_CTR_DECRYPT(6),
    AES_ECB_ENCRYPT(7),
    AES_ECB_DECRYPT(8),
    AES_ECB_PKCS7_PADDING_ENCRYPT(9),
    AES_ECB_PKCS7_PADDING_DECRYPT(10),
    AES_GCM_ENCRYPT(11),
    AES_GCM_DECRYPT(12),
    AES_GCM_WRAP(13),
    AES_GCM_UNWRAP(14),
    AES_GCM_CLOUD_HSM_ENCRYPT(15),
    AES_GCM_CLOUD_HSM_DECRYPT(16),
    AES_GCM_CLOUD_HSM_WRAP(17),
    AES_GCM_CLOUD_HSM_UNWRAP(18),
    /**
     * Generation and import of AES keys take 19 and 20, between the GCM modes and the AES key-wrap
     * variants.
     */
    AES_KEY_GENERATE(19),
    AES_KEY_IMPORT(20),
    /**
     * AES key wrapping takes 21–26: plain, PKCS5-padded and zero-padded, each with a wrap and an
     * unwrap value.
     */
    AES_WRAP(21),
    AES_UNWRAP(22),
    AES_PKCS5_PADDING_WRAP(23),
    AES_PKCS5_PADDING_UNWRAP(24),
    AES_ZERO_PADDING_WRAP(25),
    AES_ZERO_PADDING_UNWRAP(26),
    /**
     * CMAC operations take 27–29. The KDF value follows sign and verify.
     */
    CMAC_SIGN(27),
    CMAC_VERIFY(28),
    CMAC_KDF(29),
    /**
     * Triple-DES takes 30–41: the cipher modes first, then the two DUKPT decrypt modes, then key
     * generation and import.
     */
    DES3_CBC_ENCRYPT(30),
    DES3_CBC_DECRYPT(31),
    DES3_CBC_PKCS7_PADDING_ENCRYPT(32),
    DES3_CBC_PKCS7_PADDING_DECRYPT(33),
    DES3_ECB_ENCRYPT(34),
    DES3_ECB_DECRYPT(35),
    DES3_ECB_PKCS7_PADDING_ENCRYPT(36),
    DES3_ECB_PKCS7_PADDING_DECRYPT(37),
    DES3_DUKPT_CBC_DECRYPT(38),
    DES3_DUKPT_ECB_DECRYPT(39),
    DES3_KEY_GENERATE(40),
    DES3_KEY_IMPORT(41),
    /**
     * ECDH operations take 42–46. Three derive a specific key type, one has no derivation, and one
     * uses the X9.63 KDF.
     */
    ECDH_DERIVE_AES(42),
    ECDH_DERIVE_GENERIC_SECRET(43),
    ECDH_DERIVE_DES3(44),
    ECDH_WITHOUT_DERIVATION(45),
    ECDH_WITH_X963_KDF(46),
    /**
     * ECDSA and EdDSA signing and verification take 47–50; EC key generation and import follow at
     * 51 and 52.
     */
    ECDSA_SIGN(47),
    ECDSA_VERIFY(48),
    EDDSA_SIGN(49),
    EDDSA_VERIFY(50),
    EC_KEY_GENERATE(51),
    EC_KEY_IMPORT(52),
    /**
     * ML-DSA operations take 53–57. The external-mu sign and verify pair has values separate from
     * plain sign and verify.
     */
    MLDSA_KEY_GENERATE(53),
    MLDSA_SIGN(54),
    MLDSA_VERIFY(55),
    MLDSA_SIGN_EXTERNAL_MU(56),
    MLDSA_VERIFY_EXTERNAL_MU(57),
    /**
     * Generic secret keys, HMAC and random generation take 58–62.
     */
    GENERIC_SECRET_KEY_GENERATE(58),
    GENERIC_SECRET_KEY_IMPORT(59),
    HMAC_SIGN(60),
    HMAC_VERIFY(61),
    RANDOM_GENERATE(62),
    /**
     * RSA operations run from 63 to 84. They start with AES wrapping, key generation and import,
     * then cover the padding families with their own sign, verify, wrap and recover values.
     */
    RSA_AES_WRAP(63),
    RSA_AES_UNWRAP(64),
    RSA_KEY_GENERATE(65),
    RSA_KEY_IMPORT(66),
    RSA_ENCRYPT(67),
    RSA_DECRYPT(68),
    RSA_PKCS_ENCRYPT(69),
    RSA_PKCS_DECRYPT(70),
    RSA_PKCS_WRAP(71),
    RSA_PKCS_UNWRAP(72),
    RSA_PKCS_SIGN(73),
    RSA_PKCS_VERIFY(74),
    /**
     * The two no-padding RSA constants put the direction first in their names, unlike their
     * neighbours, but their values stay in sequence at 75 and 76.
     */
    ENCRYPT_RSA_NO_PADDING(75),
    DECRYPT_RSA_NO_PADDING(76),
    RSA_PKCS_SIGN_RECOVER(77),
    RSA_PKCS_VERIFY_RECOVER(78),
    RSA_PKCS_OAEP_ENCRYPT(79),
    RSA_PKCS_OAEP_DECRYPT(80),
    RSA_PKCS_OAEP_WRAP(81),
    RSA_PKCS_OAEP_UNWRAP(82),
    RSA_PKCS_PSS_SIGN(83),
    RSA_PKCS_PSS_VERIFY(84),
    /**
     * Digest and SP800-108 derivations close the list at 85–88. 88 is the highest value fromInt
     * accepts.
     */
    SHA_DIGEST(85),
    SP800_108_DERIVE_AES(86),
    SP800_108_DERIVE_GENERIC_SECRET(87),
    SP800_108_DERIVE_DES3(88)
    ;

    /**
     * Fixed per constant at construction. This int is what getValue returns, not the ordinal,
     * though the two match for every constant listed.
     */
    private final int value;

    OperationType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /*package*/ static OperationType fromInt(int x) {
        // Each case returns the constant built with the same number. Reordering the constants
        // alone would leave this mapping unchanged, but changing a constructor argument without
        // its case would break the round trip.
        switch(x) {
        case 0:
            return AES_CBC_ENCRYPT;
        case 1:
            return AES_CBC_DECRYPT;
        case 2:
            return AES_CBC_PKCS7_PADDING_ENCRYPT;
        case 3:
            return AES_CBC_PKCS7_PADDING_DECRYPT;
        case 4:
            return AES_CBC_UNWRAP;
        case 5:
            return AES_CTR_ENCRYPT;
        case 6:
            return AES_CTR_DECRYPT;
        case 7:
            return AES_ECB_ENCRYPT;
        case 8:
            return AES_ECB_DECRYPT;
        case 9:
            return AES_ECB_PKCS7_PADDING_ENCRYPT;
        case 10:
            return AES_ECB_PKCS7_PADDING_DECRYPT;
        case 11:
            return AES_GCM_ENCRYPT;
        case 12:
            return AES_GCM_DECRYPT;
        case 13:
            return AES_GCM_WRAP;
        case 14:
            return AES_GCM_UNWRAP;
        case 15:
            return AES_GCM_CLOUD_HSM_ENCRYPT;
        case 16:
            return AES_GCM_CLOUD_HSM_DECRYPT;
        case 17:
            return AES_GCM_CLOUD_HSM_WRAP;
        case 18:
            return AES_GCM_CLOUD_HSM_UNWRAP;
        case 19:
            return AES_KEY_GENERATE;
        case 20:
            return AES_KEY_IMPORT;
        case 21:
            return AES_WRAP;
        case 22:
            return AES_UNWRAP;
        case 23:
            return AES_PKCS5_PADDING_WRAP;
        case 24:
            return AES_PKCS5_PADDING_UNWRAP;
        case 25:
            return AES_ZERO_PADDING_WRAP;
        case 26:
            return AES_ZERO_PADDING_UNWRAP;
        case 27:
            return CMAC_SIGN;
        case 28:
            return CMAC_VERIFY;
        case 29:
            return CMAC_KDF;
        case 30:
            return DES3_CBC_ENCRYPT;
        case 31:
            return DES3_CBC_DECRYPT;
        case 32:
            return DES3_CBC_PKCS7_PADDING_ENCRYPT;
        case 33:
            return DES3_CBC_PKCS7_PADDING_DECRYPT;
        case 34:
            return DES3_ECB_ENCRYPT;
        case 35:
            return DES3_ECB_DECRYPT;
        case 36:
            return DES3_ECB_PKCS7_PADDING_ENCRYPT;
        case 37:
            return DES3_ECB_PKCS7_PADDING_DECRYPT;
        case 38:
            return DES3_DUKPT_CBC_DECRYPT;
        case 39:
            return DES3_DUKPT_ECB_DECRYPT;
        case 40:
            return DES3_KEY_GENERATE;
        case 41:
            return DES3_KEY_IMPORT;
        case 42:
            return ECDH_DERIVE_AES;
        case 43:
            return ECDH_DERIVE_GENERIC_SECRET;
        case 44:
            return ECDH_DERIVE_DES3;
        case 45:
            return ECDH_WITHOUT_DERIVATION;
        case 46:
            return ECDH_WITH_X963_KDF;
        case 47:
            return ECDSA_SIGN;
        case 48:
            return ECDSA_VERIFY;
        case 49:
            return EDDSA_SIGN;
        case 50:
            return EDDSA_VERIFY;
        case 51:
            return EC_KEY_GENERATE;
        case 52:
            return EC_KEY_IMPORT;
        case 53:
            return MLDSA_KEY_GENERATE;
        case 54:
            return MLDSA_SIGN;
        case 55:
            return MLDSA_VERIFY;
        case 56:
            return MLDSA_SIGN_EXTERNAL_MU;
        case 57:
            return MLDSA_VERIFY_EXTERNAL_MU;
        case 58:
            return GENERIC_SECRET_KEY_GENERATE;
        case 59:
            return GENERIC_SECRET_KEY_IMPORT;
        case 60:
            return HMAC_SIGN;
        case 61:
            return HMAC_VERIFY;
        case 62:
            return RANDOM_GENERATE;
        case 63:
            return RSA_AES_WRAP;
        case 64:
            return RSA_AES_UNWRAP;
        case 65:
            return RSA_KEY_GENERATE;
        case 66:
            return RSA_KEY_IMPORT;
        case 67:
            return RSA_ENCRYPT;
        case 68:
            return RSA_DECRYPT;
        case 69:
            return RSA_PKCS_ENCRYPT;
        case 70:
            return RSA_PKCS_DECRYPT;
        case 71:
            return RSA_PKCS_WRAP;
        case 72:
            return RSA_PKCS_UNWRAP;
        case 73:
            return RSA_PKCS_SIGN;
        case 74:
            return RSA_PKCS_VERIFY;
        case 75:
            return ENCRYPT_RSA_NO_PADDING;
        case 76:
            return DECRYPT_RSA_NO_PADDING;
        case 77:
            return RSA_PKCS_SIGN_RECOVER;
        case 78:
            return RSA_PKCS_VERIFY_RECOVER;
        case 79:
            return RSA_PKCS_OAEP_ENCRYPT;
        case 80:
            return RSA_PKCS_OAEP_DECRYPT;
        case 81:
            return RSA_PKCS_OAEP_WRAP;
        case 82:
            return RSA_PKCS_OAEP_UNWRAP;
        case 83:
            return RSA_PKCS_PSS_SIGN;
        case 84:
            return RSA_PKCS_PSS_VERIFY;
        case 85:
            return SHA_DIGEST;
        case 86:
            return SP800_108_DERIVE_AES;
        case 87:
            return SP800_108_DERIVE_GENERIC_SECRET;
        case 88:
            return SP800_108_DERIVE_DES3;
        default:
            // Any value outside 0–88 ends here. Error escapes ordinary catch blocks for Exception,
            // so an unknown operation code from native code fails loudly instead of being
            // swallowed.
            throw new Error("Invalid value for enum OperationType: " + x);
        }
    }
}
