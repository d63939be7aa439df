package hsmstub;

import com.amazonaws.cloudhsm.jce.jni.MldsaAlgorithm;

import java.security.PublicKey;
import java.util.Arrays;

/**
 * An ML-DSA public key as the stand-in keeps it: its parameter set and raw value. The JDK here has no
 * ML-DSA, so this reads and writes the SubjectPublicKeyInfo DER itself; it does not sign.
 */
final class MldsaPublicKey implements PublicKey {
    /** DER object identifier of ML-DSA-44; ML-DSA-65 and ML-DSA-87 end in 0x12 and 0x13. */
    private static final byte[] ML_DSA_44 = {0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x03, 0x11};
    private static final int[] RAW_LENGTHS = {1312, 1952, 2592};

    final MldsaAlgorithm parameterSet;
    private final byte[] raw;

    private MldsaPublicKey(MldsaAlgorithm parameterSet, byte[] raw) {
        this.parameterSet = parameterSet;
        this.raw = raw;
    }

    /** Reads SEQUENCE { SEQUENCE { OID }, BIT STRING }. */
    static MldsaPublicKey fromSubjectPublicKeyInfo(byte[] der) {
        final int[] info = Hsm.element(der, 0, 0x30);
        final int[] algorithm = Hsm.element(der, info[0], 0x30);
        final int[] bits = Hsm.element(der, algorithm[1], 0x03);
        final byte[] oid = Arrays.copyOfRange(der, algorithm[0], algorithm[1]);
        final int set = oid.length == ML_DSA_44.length ? oid[oid.length - 1] - ML_DSA_44[ML_DSA_44.length - 1] : -1;
        if (info[1] != der.length || bits[1] != info[1] || set < 0 || set > 2
                || !Arrays.equals(oid, 0, oid.length - 1, ML_DSA_44, 0, oid.length - 1)
                || der[bits[0]] != 0 || bits[1] - bits[0] - 1 != RAW_LENGTHS[set]) {
            throw Hsm.invalid("Not an ML-DSA SubjectPublicKeyInfo.");
        }
        return new MldsaPublicKey(MldsaAlgorithm.values()[set], Arrays.copyOfRange(der, bits[0] + 1, bits[1]));
    }

    @Override
    public String getAlgorithm() {
        return "ML-DSA";
    }

    @Override
    public String getFormat() {
        return "X.509";
    }

    @Override
    public byte[] getEncoded() {
        final byte[] oid = ML_DSA_44.clone();
        oid[oid.length - 1] += parameterSet.getValue();
        final byte[] bits = new byte[raw.length + 1];
        System.arraycopy(raw, 0, bits, 1, raw.length);
        return Hsm.der(0x30, Hsm.der(0x30, oid), Hsm.der(0x03, bits));
    }
}
