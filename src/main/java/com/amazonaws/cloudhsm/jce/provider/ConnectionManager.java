/*
 * Owns the native Connection behind one provider. Its constructor opens the connection from either
 * a configuration path or a JSON string, then caches the cluster name and id that the loggers and
 * the provider expose. Sessions are created from that connection, and close releases it, logging
 * failures instead of throwing them.
 */
package com.amazonaws.cloudhsm.jce.provider;

import com.amazonaws.cloudhsm.jce.jni.Connection;
import com.amazonaws.cloudhsm.jce.jni.Session;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalException;
import com.amazonaws.cloudhsm.jce.jni.exception.InternalExceptionCause;
import com.amazonaws.cloudhsm.jce.jni.exception.ProviderException;
import com.amazonaws.cloudhsm.jce.jni.exception.ProviderInitializationException;

import java.io.Closeable;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Optional;

class ConnectionManager implements Closeable {
    private static final CloudHsmLogger staticLogger = new CloudHsmLogger(MethodHandles.lookup().lookupClass());

    private final CloudHsmLogger logger;
    private final Connection connection;
    private final Optional<String> clusterName;
    private final long id;

    ConnectionManager(final Optional<String> config, final boolean isJsonConfig) throws IOException, ProviderInitializationException {
        staticLogger.debug("Initializing Core");
        try {
            // An empty config with isJsonConfig false lets the connection use its default
            // configuration location.
            this.connection = new Connection(config, isJsonConfig);
            this.clusterName = this.connection.getClusterName();
            this.id = this.connection.getId();
            // The id and cluster name are cached once here, so the getters below never call back
            // into the connection.
            this.logger = new CloudHsmLogger(getClass(), id, clusterName);
        } catch (InternalException | ProviderException | ProviderInitializationException e) {
            // Known JNI exception types pass through unchanged. Any other failure while connecting
            // is wrapped as an INTERNAL_ERROR.
            throw e;
        } catch(Exception e) {
            throw new InternalException(InternalExceptionCause.INTERNAL_ERROR, e);
        }
    }

    /**
     * Gets the cluster name, if available.
     * @return the cluster name, if available.
     */
    Optional<String> getClusterName() {
        return this.clusterName;
    }

    /**
     * Gets the connection ID.
     * @return the connection ID.
     */
    long getId() {
        return this.id;
    }

    /**
     * Creates a new {@code Session} with the HSM.
     * @return an open session.
     */
    Session createSession() {
        logger.trace("Calling JNI createSession");
        try {
            // Every failure to open a session is surfaced as an unchecked InternalException, which
            // lets provider constructors call this without catching anything.
            return connection.createSession();
        } catch (Exception e) {
            throw new InternalException(InternalExceptionCause.INTERNAL_ERROR, e);
        }
    }

    Connection getConnection() {
        return this.connection;
    }

    @Override
    public void close() {
        try {
            // Failures are only logged, so callers such as CloudHsmProvider.close can continue
            // their cleanup.
            this.connection.close();
        } catch(Exception ex) {
            logger.warn(ex);
        }
    }
}
