package hsmstub;

import com.amazonaws.cloudhsm.jce.jni.exception.FailedLoginException;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyType;
import com.amazonaws.cloudhsm.jce.provider.attributes.ObjectClassType;

import java.security.GeneralSecurityException;
import java.security.interfaces.EdECPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/** Stand-in for the native side of jni.Session (see {@link Hsm}). */
final class Session {
    private Session() {
    }

    static void do_login(long session, long strategy) throws FailedLoginException {
        final Hsm.SessionState state = Hsm.get(session, Hsm.SessionState.class);
        final AuthenticationStrategy.UsernamePassword user = Hsm.get(strategy, AuthenticationStrategy.UsernamePassword.class);
        // This stub checks the name and password against the hsmstub.users setting, unlike the
        // real client library, which authenticates the crypto user with the HSM cluster.
        if (!Hsm.isUser(user.username, user.password)) {
            throw new FailedLoginException("Login failed: unknown user or wrong password.");
        }
        state.connection.loggedInUser = user.username;
    }

    static void do_logout(long session) {
        Hsm.get(session, Hsm.SessionState.class).connection.loggedInUser = null;
    }

    static void do_close(long session) {
        Hsm.closeSession(Hsm.get(session, Hsm.SessionState.class));
    }

    static long do_createImportAesKeyBuilder(long session) {
        return Hsm.handle(new Hsm.Template(Hsm.loggedIn(session), KeyType.AES));
    }

    static long do_createImportTripleDesKeyBuilder(long session) {
        return Hsm.handle(new Hsm.Template(Hsm.loggedIn(session), KeyType.DESEDE));
    }

    static long do_createImportGenericSecretKeyBuilder(long session) {
        return Hsm.handle(new Hsm.Template(Hsm.loggedIn(session), KeyType.GENERIC_SECRET));
    }

    static long do_createImportRsaPrivateKeyBuilder(long session) {
        return Hsm.handle(new Hsm.Template(Hsm.loggedIn(session), KeyType.RSA));
    }

    static long do_createImportEcPrivateKeyBuilder(long session) {
        return Hsm.handle(new Hsm.Template(Hsm.loggedIn(session), KeyType.EC));
    }

    static long do_createAesKeyBuilder(long session) {
        return Hsm.handle(new Hsm.Template(Hsm.loggedIn(session), KeyType.AES));
    }

    static long do_aesWrapPkcs5Padding(long session, byte[] iv) {
        return wrap(session, "AES/KW/PKCS5Padding", iv, false);
    }

    static long do_aesWrapPkcs5PaddingUnwrapInit(long session, byte[] iv) {
        return wrap(session, "AES/KW/PKCS5Padding", iv, true);
    }

    static long do_aesWrapPkcs5PaddingUnwrapBuilder(long session, KeyType keyType, ObjectClassType objectClass) {
        return unwrapBuilder(session, "AES/KW/PKCS5Padding", keyType, objectClass);
    }

    static long do_aesWrapZeroPadding(long session, byte[] iv) {
        return wrap(session, "AES/KWP/NoPadding", iv, false);
    }

    static long do_aesWrapZeroPaddingUnwrapInit(long session, byte[] iv) {
        return wrap(session, "AES/KWP/NoPadding", iv, true);
    }

    static long do_aesWrapZeroPaddingUnwrapBuilder(long session, KeyType keyType, ObjectClassType objectClass) {
        return unwrapBuilder(session, "AES/KWP/NoPadding", keyType, objectClass);
    }

    /** A wrap cipher; an unwrap one also hands its IV to the session's next unwrap builder. */
    private static long wrap(long session, String transformation, byte[] iv, boolean unwrap) {
        final Hsm.SessionState state = Hsm.loggedIn(session);
        if (unwrap) {
            state.unwrapIv = iv;
        }
        return Hsm.handle(new CloudHsmCipher.Wrap(transformation, iv));
    }

    private static long unwrapBuilder(long session, String transformation, KeyType keyType, ObjectClassType objectClass) {
        final Hsm.SessionState state = Hsm.loggedIn(session);
        return Hsm.handle(new UnwrapKeyBuilder.Unwrap(new Hsm.Template(state, keyType), objectClass,
                new CloudHsmCipher.Wrap(transformation, state.unwrapIv)));
    }

    static long do_createEcKeyPairBuilder(long session) {
        final Hsm.SessionState state = Hsm.loggedIn(session);
        return Hsm.handle(new AsymmetricKeyBuilder.PairTemplate(new Hsm.Template(state, KeyType.EC), new Hsm.Template(state, KeyType.EC)));
    }

    static byte[] do_getEncodedOfEd25519Point(long session, long key) {
        Hsm.loggedIn(session);
        final Hsm.HsmKey hsmKey = Hsm.get(key, Hsm.HsmKey.class);
        if (!(hsmKey.material instanceof EdECPublicKey)) {
            throw Hsm.invalid("The key is not an Ed25519 public key.");
        }
        return hsmKey.material.getEncoded();
    }

    static long do_eddsaSign(long session, long key) throws GeneralSecurityException {
        Hsm.loggedIn(session);
        return Hsm.handle(CloudHsmSignature.start("Ed25519", null, Hsm.get(key, Hsm.HsmKey.class), KeyAttribute.SIGN));
    }

    static long do_eddsaVerify(long session, long key) throws GeneralSecurityException {
        Hsm.loggedIn(session);
        return Hsm.handle(CloudHsmSignature.start("Ed25519", null, Hsm.get(key, Hsm.HsmKey.class), KeyAttribute.VERIFY));
    }

    static long do_rsaPkcsPssSign(long session, long key, long saltLength, int digest) throws GeneralSecurityException {
        Hsm.loggedIn(session);
        return Hsm.handle(CloudHsmSignature.start("RSASSA-PSS", pss(saltLength, digest), Hsm.get(key, Hsm.HsmKey.class), KeyAttribute.SIGN));
    }

    static long do_rsaPkcsPssVerify(long session, long key, long saltLength, int digest) throws GeneralSecurityException {
        Hsm.loggedIn(session);
        return Hsm.handle(CloudHsmSignature.start("RSASSA-PSS", pss(saltLength, digest), Hsm.get(key, Hsm.HsmKey.class), KeyAttribute.VERIFY));
    }

    /** PSS with the digest for both the message and MGF1, and the given salt length. */
    private static PSSParameterSpec pss(long saltLength, int digest) {
        final String name = Hsm.digestName(digest);
        return new PSSParameterSpec(name, "MGF1", new MGF1ParameterSpec(name), (int) saltLength, PSSParameterSpec.TRAILER_FIELD_BC);
    }

    static byte[] do_mldsaToPublicKeyDer(long session, long key) {
        Hsm.loggedIn(session);
        final Hsm.HsmKey hsmKey = Hsm.get(key, Hsm.HsmKey.class);
        if (!(hsmKey.material instanceof MldsaPublicKey)) {
            throw Hsm.invalid("The key is not an ML-DSA public key.");
        }
        return hsmKey.material.getEncoded();
    }

    static long do_createFindObjectsBuilder(long session) {
        return Hsm.handle(new Hsm.Template(Hsm.loggedIn(session), null));
    }

    static long do_createGetAttributesBuilder(long session, long key) {
        Hsm.loggedIn(session);
        return Hsm.handle(new GetAttributesBuilder.Request(Hsm.get(key, Hsm.HsmKey.class)));
    }

    static String[] do_findAllLabels(long session) {
        Hsm.loggedIn(session);
        return Hsm.labels();
    }

    static void do_persistKey(long session, long key) {
        Hsm.loggedIn(session);
        Hsm.get(key, Hsm.HsmKey.class).attributes.put(KeyAttribute.TOKEN, true);
    }

    static void do_deleteObject(long session, long key) {
        Hsm.loggedIn(session);
        Hsm.delete(Hsm.get(key, Hsm.HsmKey.class));
    }

    static long do_findKeyByReference(long session, long reference) {
        Hsm.loggedIn(session);
        return Hsm.byReference(reference).map(Hsm::handle).orElse(0L);
    }

    static void do_delete(long session) {
        Hsm.free(session);
    }
}
