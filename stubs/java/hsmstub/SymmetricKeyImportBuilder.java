package hsmstub;

import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.ObjectClassType;

/** Stand-in for the native side of jni.SymmetricKeyImportBuilder (see {@link Hsm}). */
final class SymmetricKeyImportBuilder {
    private SymmetricKeyImportBuilder() {
    }

    static void do_addAttribute(long builder, CoreAttribute attribute) {
        Hsm.get(builder, Hsm.Template.class).add(attribute);
    }

    static long do_importKey(long builder) {
        final Hsm.Template template = Hsm.get(builder, Hsm.Template.class);
        return Hsm.createKey(template, ObjectClassType.SECRET_KEY, Hsm.secretKey(template.keyType, template.bytes(KeyAttribute.VALUE)));
    }

    static void do_delete(long builder) {
        Hsm.free(builder);
    }
}
