package hsmstub;

import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the native side of jni.GetAttributesBuilder (see {@link Hsm}). */
final class GetAttributesBuilder {
    private GetAttributesBuilder() {
    }

    /** The key whose attributes are asked for, and which ones. */
    static final class Request {
        final Hsm.HsmKey key;
        final List<KeyAttribute> attributes = new ArrayList<>();

        Request(Hsm.HsmKey key) {
            this.key = key;
        }
    }

    static void do_addAttribute(long builder, CoreAttribute attribute) {
        Hsm.get(builder, Request.class).attributes.add(attribute.getAttributeType());
    }

    static CoreAttribute[] do_fetch(long builder) {
        return fetch(Hsm.get(builder, Request.class), false);
    }

    static CoreAttribute[] do_fetchIgnoringMissingEcParams(long builder) {
        return fetch(Hsm.get(builder, Request.class), true);
    }

    /** The values; an absent flag reads as false and an absent label as empty, as in PKCS #11. */
    private static CoreAttribute[] fetch(Request request, boolean ignoreMissingEcParams) {
        final List<CoreAttribute> values = new ArrayList<>();
        for (KeyAttribute attribute : request.attributes) {
            Object value = Hsm.attribute(request.key, attribute);
            if (value == null && attribute == KeyAttribute.LABEL) {
                value = "";
            } else if (value == null && attribute.isValidValue(Boolean.FALSE)) {
                value = false;
            } else if (value == null && attribute == KeyAttribute.EC_PARAMS && ignoreMissingEcParams) {
                continue;
            } else if (value == null) {
                throw Hsm.invalid("The key has no attribute " + attribute + ".");
            }
            values.add(new CoreAttribute(attribute, value));
        }
        return values.toArray(new CoreAttribute[0]);
    }

    static void do_delete(long builder) {
        Hsm.free(builder);
    }
}
