package hsmstub;

import com.amazonaws.cloudhsm.jce.jni.OperationType;
import com.amazonaws.cloudhsm.jce.jni.exception.AuthenticationException;
import com.amazonaws.cloudhsm.jce.jni.exception.ProviderInitializationException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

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
final class Hsm {
    /** The operations this stand-in implements, reported as the device's supported operations. */
    static final Set<OperationType> SUPPORTED_OPERATIONS = EnumSet.noneOf(OperationType.class);

    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

    private Hsm() {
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
            final ConnectionState connection = new ConnectionState(NEXT_HANDLE.getAndIncrement(), cluster.optString("cluster_id", null));
            return connection;
        } catch (JSONException e) {
            throw new ProviderInitializationException("The configuration is not valid: " + e.getMessage());
        }
    }
}
