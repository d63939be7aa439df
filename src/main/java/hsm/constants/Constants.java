/*
 * Shared string constants naming cipher algorithms, operations, response field keys, status values
 * and the accepted HSM identifiers.
 */
package hsm.constants;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Constants {
    public static final String ENC_3DES_ALGO ="DESede";
    public static final String ENC_DES_ALGO = "DES";
    public static final String UNWRAP = "unwrap";
    public static final String ENCRYPT = "encrypt";
    public static final String DECRYPT = "decrypt";
    public static final String HMAC = "hmac";

    public static final String STATUS_FIELD = "status";
    public static final String DATA_FIELD = "data";
    public static final String OK = "OK";
    public static final String FAILED = "FAILED";

    public static final String HSM_LOCAL = "LocalHSM";

    /**
     * Lookups in this HashSet are exact and case-sensitive, so an HSM name must match HSM_LOCAL or
     * the second entry character for character.
     */
    public static final Set<String> HSMSupported = new HashSet<>(Arrays.asList(HSM_LOCAL, "CloudHSM"));

    public static final String IMPORT = "import";

    /**
     * AESWrap is the JCE key-wrap cipher name, separate from plain AES below.
     */
    public static final String AES_WRAP = "AESWrap";
    public static final String ENC_AES_ALGO = "AES";
}
