package hsmstub;

import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;

/** Stand-in for the native side of jni.CloudHsmObjectFinder (see {@link Hsm}). */
final class CloudHsmObjectFinder {
    private CloudHsmObjectFinder() {
    }

    static void do_addAttribute(long finder, CoreAttribute attribute) {
        Hsm.get(finder, Hsm.Template.class).add(attribute);
    }

    static long[] do_find(long finder) {
        return Hsm.find(Hsm.get(finder, Hsm.Template.class));
    }

    static void do_delete(long finder) {
        Hsm.free(finder);
    }
}
