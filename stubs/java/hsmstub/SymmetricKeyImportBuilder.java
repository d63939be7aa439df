package hsmstub;

import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyType;
import com.amazonaws.cloudhsm.jce.provider.attributes.ObjectClassType;

import javax.crypto.spec.SecretKeySpec;

/** Stand-in for the native side of jni.SymmetricKeyImportBuilder (see {@link Hsm}). */
final class SymmetricKeyImportBuilder {
    private SymmetricKeyImportBuilder() {
    }

    static void do_addAttribute(long builder, CoreAttribute attribute) {
        Hsm.get(builder, Hsm.Template.class).add(attribute);
    }

    static long do_importKey(long builder) {
        final Hsm.Template template = Hsm.get(builder, Hsm.Template.class);
        final byte[] value = template.bytes(KeyAttribute.VALUE);
        final String algorithm = template.keyType == KeyType.AES ? "AES"
                : template.keyType == KeyType.DESEDE ? "DESede" : "GenericSecret";
        final boolean validLength = template.keyType == KeyType.AES ? value.length == 16 || value.length == 24 || value.length == 32
                : template.keyType == KeyType.DESEDE ? value.length == 24 : value.length > 0;
        if (!validLength) {
            throw Hsm.invalid("A " + algorithm + " key cannot be " + value.length + " bytes long.");
        }
        return Hsm.createKey(template, ObjectClassType.SECRET_KEY, new SecretKeySpec(value, algorithm));
    }

    static void do_delete(long builder) {
        Hsm.free(builder);
    }
}
