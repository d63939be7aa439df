package hsmstub;

import com.amazonaws.cloudhsm.jce.jni.OperationType;
import com.amazonaws.cloudhsm.jce.jni.exception.AttributeException;
import com.amazonaws.cloudhsm.jce.jni.exception.AttributeExceptionCause;
import com.amazonaws.cloudhsm.jce.jni.exception.AuthenticationException;
import com.amazonaws.cloudhsm.jce.jni.exception.ProviderInitializationException;
import com.amazonaws.cloudhsm.jce.provider.attributes.CoreAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.EcParams;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyAttribute;
import com.amazonaws.cloudhsm.jce.provider.attributes.KeyType;
import com.amazonaws.cloudhsm.jce.provider.attributes.ObjectClassType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.interfaces.ECKey;
import java.security.interfaces.EdECKey;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the HSM and its native client library (not the real thing): an in-process software
 * HSM. The C bridge that stubs/NativeBridge.java generates sends every native call of the jni
 * classes to the class of the same simple name in this package; those classes keep their state
 * here, behind numeric handles. It never opens a network connection.
 *
 * Settings (a system property, else the environment variable):
 * hsmstub.users / HSMSTUB_USERS   crypto users, "name:password[,name:password...]"; there is no built-in user;
 * hsmstub.config / HSMSTUB_CONFIG the configuration file read by the provider's default constructor
 *                                 (default /opt/cloudhsm/etc/cloudhsm-jce.cfg).
 */
public final class Hsm {
    /** The operations this stand-in implements, reported as the device's supported operations. */
    static final Set<OperationType> SUPPORTED_OPERATIONS = EnumSet.of(OperationType.AES_KEY_IMPORT,
            OperationType.DES3_KEY_IMPORT, OperationType.GENERIC_SECRET_KEY_IMPORT, OperationType.RSA_KEY_IMPORT,
            OperationType.EC_KEY_IMPORT, OperationType.AES_KEY_GENERATE, OperationType.AES_PKCS5_PADDING_WRAP,
            OperationType.AES_PKCS5_PADDING_UNWRAP, OperationType.AES_ZERO_PADDING_WRAP, OperationType.AES_ZERO_PADDING_UNWRAP,
            OperationType.EC_KEY_GENERATE, OperationType.EDDSA_SIGN, OperationType.EDDSA_VERIFY,
            OperationType.RSA_PKCS_PSS_SIGN, OperationType.RSA_PKCS_PSS_VERIFY);

    /** Attributes that hold secret key material, which a key keeps only as its JDK key. */
    private static final Set<KeyAttribute> SECRET_PARTS = EnumSet.of(KeyAttribute.VALUE, KeyAttribute.PRIVATE_EXPONENT,
            KeyAttribute.PRIME_P, KeyAttribute.PRIME_Q, KeyAttribute.PRIME_EXPONENT_P, KeyAttribute.PRIME_EXPONENT_Q,
            KeyAttribute.CRT_COEFFICIENT);

    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final AtomicLong NEXT_REFERENCE = new AtomicLong(1);
    private static final List<HsmKey> KEYS = new CopyOnWriteArrayList<>();

    private Hsm() {
    }

    /** A key object in the HSM: its attributes and its material as a JDK key. */
    static final class HsmKey {
        final long reference = NEXT_REFERENCE.getAndIncrement();
        final Map<KeyAttribute, Object> attributes;
        final Key material;
        final SessionState owner;
        volatile boolean destroyed;

        HsmKey(Map<KeyAttribute, Object> attributes, Key material, SessionState owner) {
            this.attributes = attributes;
            this.material = material;
            this.owner = owner;
        }

        boolean isTrue(KeyAttribute attribute) {
            return Boolean.TRUE.equals(attributes.get(attribute));
        }
    }

    /** The attributes a builder or finder collects, for a key of the given type. */
    static final class Template {
        final SessionState session;
        final KeyType keyType;
        final Map<KeyAttribute, Object> attributes = new EnumMap<>(KeyAttribute.class);

        Template(SessionState session, KeyType keyType) {
            this.session = session;
            this.keyType = keyType;
        }

        void add(CoreAttribute attribute) {
            attributes.put(attribute.getAttributeType(), attribute.getAttributeValue());
        }

        byte[] bytes(KeyAttribute attribute) {
            final Object value = attributes.get(attribute);
            if (!(value instanceof byte[])) {
                throw invalid("The attribute " + attribute + " is missing.");
            }
            return (byte[]) value;
        }
    }

    /** The project's attribute error. */
    static AttributeException invalid(String message) {
        return new AttributeException(AttributeExceptionCause.INVALID_ATTRIBUTE_VALUE, message);
    }

    /** Stores a new key made from a template and returns a handle to it. */
    static long createKey(Template template, ObjectClassType objectClass, Key material) {
        final Map<KeyAttribute, Object> attributes = new EnumMap<>(template.attributes);
        attributes.keySet().removeAll(SECRET_PARTS);
        if (template.keyType == KeyType.EC && !attributes.containsKey(KeyAttribute.EC_PARAMS)) {
            attributes.put(KeyAttribute.EC_PARAMS, curve(material));
        }
        attributes.put(KeyAttribute.KEY_TYPE, template.keyType);
        attributes.put(KeyAttribute.OBJECT_CLASS, objectClass);
        final HsmKey key = new HsmKey(attributes, material, template.session);
        KEYS.add(key);
        return handle(key);
    }

    /** A secret key of the given type from its value, whose length must suit the type. */
    static Key secretKey(KeyType keyType, byte[] value) {
        final String algorithm = keyType == KeyType.AES ? "AES" : keyType == KeyType.DESEDE ? "DESede" : "GenericSecret";
        final boolean validLength = keyType == KeyType.AES ? value.length == 16 || value.length == 24 || value.length == 32
                : keyType == KeyType.DESEDE ? value.length == 24 : keyType == KeyType.GENERIC_SECRET && value.length > 0;
        if (!validLength) {
            throw invalid("A " + keyType + " key cannot be " + value.length + " bytes long.");
        }
        return new SecretKeySpec(value, algorithm);
    }

    /** The DER object identifier of the curve of an EC or Ed25519 key. */
    static byte[] curve(Key material) {
        if (material instanceof EdECKey) {
            return EcParams.EC_CURVE_ED25519;
        }
        try {
            final AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(((ECKey) material).getParams());
            return parameters.getEncoded();
        } catch (GeneralSecurityException | IOException e) {
            throw invalid("The curve of the key is not supported: " + e.getMessage());
        }
    }

    /** The live keys whose attributes hold every value of the template. */
    static long[] find(Template template) {
        return KEYS.stream()
                .filter(key -> template.attributes.entrySet().stream()
                        .allMatch(entry -> Arrays.deepEquals(new Object[] {attribute(key, entry.getKey())}, new Object[] {entry.getValue()})))
                .mapToLong(Hsm::handle).toArray();
    }

    /** The value of one attribute of a key; the check value is computed from the key material. */
    static Object attribute(HsmKey key, KeyAttribute attribute) {
        if (attribute == KeyAttribute.KCV) {
            try {
                return Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(key.material.getEncoded()), 3);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return key.attributes.get(attribute);
    }

    /** The labels of all live keys. */
    static String[] labels() {
        return KEYS.stream().map(key -> key.attributes.get(KeyAttribute.LABEL)).filter(String.class::isInstance)
                .toArray(String[]::new);
    }

    /** Deletes a key from the HSM. */
    static void delete(HsmKey key) {
        key.destroyed = true;
        KEYS.remove(key);
    }

    /** Ends a session: its keys that were never made token keys go away. */
    static void closeSession(SessionState session) {
        KEYS.stream().filter(key -> key.owner == session && !key.isTrue(KeyAttribute.TOKEN)).forEach(Hsm::delete);
    }

    /** The live key with this reference, if any. */
    static Optional<HsmKey> byReference(long reference) {
        return KEYS.stream().filter(key -> key.reference == reference).findFirst();
    }

    /**
     * The reference of the live key with this label, as an HSM's key listing shows it; for tests,
     * which look keys up by reference.
     *
     * @param label the key's label
     * @return its reference
     */
    public static long keyReference(String label) {
        return KEYS.stream().filter(key -> label.equals(key.attributes.get(KeyAttribute.LABEL))).findFirst()
                .orElseThrow().reference;
    }

    /**
     * Reads the DER element at an offset, which must have the given tag and fit in the bytes.
     *
     * @return the offsets of its contents: start and end
     */
    static int[] element(byte[] der, int offset, int tag) {
        if (offset + 2 > der.length || (der[offset] & 0xFF) != tag) {
            throw invalid("Unexpected DER element.");
        }
        int length = der[offset + 1] & 0xFF;
        int start = offset + 2;
        if (length > 0x80 && length <= 0x83) {
            final int digits = length - 0x80;
            length = start + digits <= der.length ? new BigInteger(1, Arrays.copyOfRange(der, start, start + digits)).intValue() : -1;
            start += digits;
        } else if (length >= 0x80) {
            length = -1;
        }
        if (length < 0 || start + length > der.length) {
            throw invalid("Malformed DER length.");
        }
        return new int[] {start, start + length};
    }

    /** The JDK name of a digest mechanism. */
    static String digestName(int digestMechanism) {
        return "SHA-" + new String[] {"1", "224", "256", "384", "512"}[digestMechanism];
    }

    /** A DER element: tag, definite length and contents. */
    static byte[] der(int tag, byte[]... contents) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        Arrays.stream(contents).forEach(body::writeBytes);
        final ByteArrayOutputStream element = new ByteArrayOutputStream();
        element.write(tag);
        final int length = body.size();
        if (length < 0x80) {
            element.write(length);
        } else {
            final byte[] digits = BigInteger.valueOf(length).toByteArray();
            final int skip = digits[0] == 0 ? 1 : 0;
            element.write(0x80 | (digits.length - skip));
            element.write(digits, skip, digits.length - skip);
        }
        element.writeBytes(body.toByteArray());
        return element.toByteArray();
    }

    /** A connection to the stand-in cluster. */
    static final class ConnectionState {
        final long id;
        final String clusterName;
        volatile String loggedInUser;

        ConnectionState(long id, String clusterName) {
            this.id = id;
            this.clusterName = clusterName;
        }
    }

    /** A session of a connection. */
    static final class SessionState {
        final ConnectionState connection;
        /** The IV of the last unwrap begun in this session, which its unwrap builder uses. */
        volatile byte[] unwrapIv;

        SessionState(ConnectionState connection) {
            this.connection = connection;
        }
    }

    /** Registers an object and returns its new handle. */
    static long handle(Object object) {
        final long handle = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(handle, object);
        return handle;
    }

    /** The object behind a handle, which must be of the given type. */
    static <T> T get(long handle, Class<T> type) {
        final Object object = HANDLES.get(handle);
        if (!type.isInstance(object)) {
            throw new IllegalArgumentException("Invalid " + type.getSimpleName() + " handle " + handle);
        }
        return type.cast(object);
    }

    /** Frees a handle; the object it named stays as long as something else holds it. */
    static void free(long handle) {
        HANDLES.remove(handle);
    }

    /** The session behind a handle, whose user must be logged in. */
    static SessionState loggedIn(long session) {
        final SessionState state = get(session, SessionState.class);
        if (state.connection.loggedInUser == null) {
            throw new AuthenticationException("The session is not logged in.");
        }
        return state;
    }

    /** Reads a setting: the system property, else the environment variable. */
    static Optional<String> setting(String property, String variable) {
        return Optional.ofNullable(System.getProperty(property)).or(() -> Optional.ofNullable(System.getenv(variable)));
    }

    /** Whether the crypto-user setting holds this name and password. */
    static boolean isUser(String name, char[] password) {
        return setting("hsmstub.users", "HSMSTUB_USERS").stream()
                .flatMap(users -> Arrays.stream(users.split(",")))
                .anyMatch(user -> user.equals(name + ":" + new String(password)));
    }

    /** Reads the configuration and opens a connection, named by the cluster id it gives. */
    static ConnectionState connect(String config, boolean isJsonConfig) throws ProviderInitializationException {
        String json = config;
        if (!isJsonConfig) {
            final Path path = Path.of(config != null ? config
                    : setting("hsmstub.config", "HSMSTUB_CONFIG").orElse("/opt/cloudhsm/etc/cloudhsm-jce.cfg"));
            try {
                json = Files.readString(path);
            } catch (NoSuchFileException e) {
                throw new ProviderInitializationException("Configuration file not found: " + path);
            } catch (IOException e) {
                throw new ProviderInitializationException("Configuration file " + path + " cannot be read: " + e);
            }
        }
        try {
            final JSONObject cluster = new JSONObject(json).getJSONArray("clusters").getJSONObject(0).getJSONObject("cluster");
            if (cluster.getJSONArray("servers").isEmpty()) {
                throw new ProviderInitializationException("The configuration names no server.");
            }
            return new ConnectionState(NEXT_HANDLE.getAndIncrement(), cluster.optString("cluster_id", null));
        } catch (JSONException e) {
            throw new ProviderInitializationException("The configuration is not valid: " + e.getMessage());
        }
    }
}
