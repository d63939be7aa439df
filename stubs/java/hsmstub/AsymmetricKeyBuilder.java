package hsmstub;

import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.EcParams;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.ObjectClassType;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

/** Stand-in for the native side of jni.AsymmetricKeyBuilder (see {@link Hsm}): Ed25519 key pairs. */
final class AsymmetricKeyBuilder {
    private AsymmetricKeyBuilder() {
    }

    /** The public and private templates of a key pair. */
    static final class PairTemplate {
        final Hsm.Template publicTemplate;
        final Hsm.Template privateTemplate;

        PairTemplate(Hsm.Template publicTemplate, Hsm.Template privateTemplate) {
            this.publicTemplate = publicTemplate;
            this.privateTemplate = privateTemplate;
        }
    }

    static void do_addAttributeToPublicTemplate(long builder, CoreAttribute attribute) {
        Hsm.get(builder, PairTemplate.class).publicTemplate.add(attribute);
    }

    static void do_addAttributeToPrivateTemplate(long builder, CoreAttribute attribute) {
        Hsm.get(builder, PairTemplate.class).privateTemplate.add(attribute);
    }

    static long do_generate(long builder) throws GeneralSecurityException {
        final PairTemplate templates = Hsm.get(builder, PairTemplate.class);
        if (!Arrays.equals(templates.publicTemplate.bytes(KeyAttribute.EC_PARAMS), EcParams.EC_CURVE_ED25519)) {
            throw Hsm.invalid("The only curve of this key pair generator is Ed25519.");
        }
        // The pair comes from the JDK generator and stays in process memory, whereas the real
        // library has the HSM generate it.
        final KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        return Hsm.handle(new long[] {
            Hsm.createKey(templates.publicTemplate, ObjectClassType.PUBLIC_KEY, pair.getPublic()),
            Hsm.createKey(templates.privateTemplate, ObjectClassType.PRIVATE_KEY, pair.getPrivate())});
    }

    static void do_delete(long builder) {
        Hsm.free(builder);
    }
}
