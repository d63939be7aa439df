package hsmstub;

import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.ObjectClassType;

import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.KeyGenerator;

/** Stand-in for the native side of jni.SymmetricKeyBuilder (see {@link Hsm}): AES keys of 128, 192 or 256 bits. */
final class SymmetricKeyBuilder {
    private SymmetricKeyBuilder() {
    }

    static void do_addAttribute(long builder, CoreAttribute attribute) {
        if (attribute.getAttributeType() == KeyAttribute.SIZE && !List.of(128, 192, 256).contains(attribute.getAttributeValue())) {
            throw Hsm.invalid("An AES key cannot be " + attribute.getAttributeValue() + " bits long.");
        }
        Hsm.get(builder, Hsm.Template.class).add(attribute);
    }

    static long do_generate(long builder) throws GeneralSecurityException {
        final Hsm.Template template = Hsm.get(builder, Hsm.Template.class);
        final Object size = template.attributes.get(KeyAttribute.SIZE);
        if (!(size instanceof Integer)) {
            throw Hsm.invalid("The attribute SIZE is missing.");
        }
        // The key is generated in the JVM by the default Java AES KeyGenerator, unlike CloudHSM,
        // which generates keys inside the HSM.
        final KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init((Integer) size);
        return Hsm.createKey(template, ObjectClassType.SECRET_KEY, generator.generateKey());
    }

    static void do_delete(long builder) {
        Hsm.free(builder);
    }
}
