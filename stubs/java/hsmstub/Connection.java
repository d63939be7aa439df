package hsmstub;

import com.amazonaws.cloudhsm.jce.jni.exception.ProviderInitializationException;

/** Stand-in for the native side of jni.Connection (see {@link Hsm}). */
final class Connection {
    private Connection() {
    }

    static long do_create(String config, boolean isJsonConfig) throws ProviderInitializationException {
        return Hsm.handle(Hsm.connect(config, isJsonConfig));
    }

    static String do_getClusterName(long connection) {
        return Hsm.get(connection, Hsm.ConnectionState.class).clusterName;
    }

    static long do_getId(long connection) {
        return Hsm.get(connection, Hsm.ConnectionState.class).id;
    }

    static long do_createSession(long connection) {
        return Hsm.handle(new Hsm.SessionState(Hsm.get(connection, Hsm.ConnectionState.class)));
    }

    static long do_getDeviceInfo(long connection) {
        return Hsm.handle(Hsm.get(connection, Hsm.ConnectionState.class));
    }

    static long[] do_getSupportedOperationConfigs(long connection) {
        return Hsm.SUPPORTED_OPERATIONS.stream().mapToLong(Hsm::handle).toArray();
    }

    /**
     * Closing here only clears the logged-in user and keeps the state, whereas the real library
     * ends its link to the cluster.
     */
    static void do_close(long connection) {
        Hsm.get(connection, Hsm.ConnectionState.class).loggedInUser = null;
    }

    static void do_delete(long connection) {
        Hsm.free(connection);
    }
}
