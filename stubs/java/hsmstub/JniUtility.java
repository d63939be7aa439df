package hsmstub;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.EdECPrivateKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

/** Stand-in for the native side of jni.JniUtility (see {@link Hsm}). */
final class JniUtility {
    /** The curves this stand-in holds. */
    private static final String[] CURVES = {"secp256r1", "secp384r1", "secp521r1"};
    private static final byte[] RSA_ENCRYPTION = {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01};

    private JniUtility() {
    }

    /** The output length in bytes of a digest mechanism. */
    static int do_digestLength(int digestMechanism) throws GeneralSecurityException {
        return MessageDigest.getInstance(Hsm.digestName(digestMechanism)).getDigestLength();
    }

    /** The DER object identifier of the named curve with these parameters. */
    static byte[] ecParameterToBytes(byte[] seed, byte[] prime, byte[] firstCoefficient, byte[] secondCoefficient,
                                     byte[] order, byte[] x, byte[] y, int cofactor) throws Exception {
        for (String curve : CURVES) {
            final AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec(curve));
            final ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
            if (spec.getCurve().getField() instanceof ECFieldFp
                    && ((ECFieldFp) spec.getCurve().getField()).getP().equals(new BigInteger(prime))
                    && spec.getCurve().getA().equals(new BigInteger(firstCoefficient))
                    && spec.getCurve().getB().equals(new BigInteger(secondCoefficient))
                    && spec.getOrder().equals(new BigInteger(order))
                    && spec.getGenerator().getAffineX().equals(new BigInteger(x))
                    && spec.getGenerator().getAffineY().equals(new BigInteger(y))
                    && spec.getCofactor() == cofactor) {
                return parameters.getEncoded();
            }
        }
        throw Hsm.invalid("The curve is not supported.");
    }

    /** The 32-byte private key of a PKCS #8 Ed25519 key. */
    static byte[] validateEd25519PrivateKeyPkcs8(byte[] pkcs8) {
        try {
            return ((EdECPrivateKey) KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(pkcs8)))
                    .getBytes().orElseThrow();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw Hsm.invalid("Not a PKCS #8 Ed25519 private key: " + e.getMessage());
        }
    }

    /** A well-formed PKCS #8 RSA private key whose modulus is the check value and whose other parts are zero. */
    static byte[] dummyRsaPrivateKeyPkcs8EncodingForKeyStore(byte[] checkValue) {
        final byte[] zero = Hsm.der(0x02, new byte[] {0});
        final byte[] rsaKey = Hsm.der(0x30, zero, Hsm.der(0x02, new BigInteger(1, checkValue).toByteArray()),
                zero, zero, zero, zero, zero, zero, zero);
        return Hsm.der(0x30, zero, Hsm.der(0x30, RSA_ENCRYPTION, new byte[] {0x05, 0x00}), Hsm.der(0x04, rsaKey));
    }
}
