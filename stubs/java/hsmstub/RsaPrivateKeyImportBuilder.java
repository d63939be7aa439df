package hsmstub;

import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.ObjectClassType;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateCrtKeySpec;

/** Stand-in for the native side of jni.RsaPrivateKeyImportBuilder (see {@link Hsm}). */
final class RsaPrivateKeyImportBuilder {
    private RsaPrivateKeyImportBuilder() {
    }

    static void do_addAttribute(long builder, CoreAttribute attribute) {
        Hsm.get(builder, Hsm.Template.class).add(attribute);
    }

    static long do_importKey(long builder) {
        final Hsm.Template t = Hsm.get(builder, Hsm.Template.class);
        try {
            return Hsm.createKey(t, ObjectClassType.PRIVATE_KEY, KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(
                    number(t, KeyAttribute.MODULUS), number(t, KeyAttribute.PUBLIC_EXPONENT), number(t, KeyAttribute.PRIVATE_EXPONENT),
                    number(t, KeyAttribute.PRIME_P), number(t, KeyAttribute.PRIME_Q), number(t, KeyAttribute.PRIME_EXPONENT_P),
                    number(t, KeyAttribute.PRIME_EXPONENT_Q), number(t, KeyAttribute.CRT_COEFFICIENT))));
        } catch (GeneralSecurityException e) {
            throw Hsm.invalid("The RSA key components are not valid: " + e.getMessage());
        }
    }

    private static BigInteger number(Hsm.Template template, KeyAttribute attribute) {
        return new BigInteger(1, template.bytes(attribute));
    }

    static void do_delete(long builder) {
        Hsm.free(builder);
    }
}
