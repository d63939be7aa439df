package hsmstub;

import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.EcParams;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.ObjectClassType;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.NamedParameterSpec;
import java.util.Arrays;

/** Stand-in for the native side of jni.EcPrivateKeyImportBuilder (see {@link Hsm}): EC and Ed25519 keys. */
final class EcPrivateKeyImportBuilder {
    private EcPrivateKeyImportBuilder() {
    }

    static void do_addAttribute(long builder, CoreAttribute attribute) {
        Hsm.get(builder, Hsm.Template.class).add(attribute);
    }

    static long do_importKey(long builder) {
        final Hsm.Template template = Hsm.get(builder, Hsm.Template.class);
        final byte[] curve = template.bytes(KeyAttribute.EC_PARAMS);
        final byte[] value = template.bytes(KeyAttribute.VALUE);
        try {
            final Key key;
            if (Arrays.equals(curve, EcParams.EC_CURVE_ED25519)) {
                key = KeyFactory.getInstance("Ed25519").generatePrivate(new EdECPrivateKeySpec(NamedParameterSpec.ED25519, value));
            } else {
                final AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
                parameters.init(curve);
                key = KeyFactory.getInstance("EC").generatePrivate(
                        new ECPrivateKeySpec(new BigInteger(1, value), parameters.getParameterSpec(ECParameterSpec.class)));
            }
            // The key is built by the JDK and kept in process memory, whereas the real library
            // sends the value to the HSM, which then holds it.
            return Hsm.createKey(template, ObjectClassType.PRIVATE_KEY, key);
        } catch (GeneralSecurityException | IOException e) {
            throw Hsm.invalid("The EC key is not valid: " + e.getMessage());
        }
    }

    static void do_delete(long builder) {
        Hsm.free(builder);
    }
}
