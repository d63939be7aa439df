package com.amazonaws.cloudhsm.jce.provider;

import java.util.Optional;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Username and password for a login.
 */
final class Credential {
    /** Name of the system property, or else environment variable, holding the username. */
    private static final String HSM_USER = "HSM_USER";

    /** Name of the system property, or else environment variable, holding the password. */
    private static final String HSM_PASSWORD = "HSM_PASSWORD";

    /** The username. */
    private final String username;

    /** The password. */
    private final char[] password;

    /**
     * @param username the username
     * @param password the password
     */
    private Credential(final String username, final char[] password) {
        // The array is stored as given, and the handler passes this same array to every
        // PasswordCallback.
        this.username = username;
        this.password = password;
    }

    /**
     * Reads the implicit login credentials: each of HSM_USER and HSM_PASSWORD is taken from the
     * system property of that name, or else from the environment variable of that name.
     *
     * @param classLoader unused by this lookup
     * @param system source of system properties and environment variables
     * @return the credentials, or empty unless both username and password are set
     */
    static Optional<Credential> getImplicitLoginCredentials(final ClassLoader classLoader, final SystemWrapper system) {
        // Each value is looked up on its own and a property wins over the environment variable, so
        // the username may come from a property and the password from the environment.
        String user = system.getProperty(HSM_USER);
        // Only null falls back; a property set to an empty string is used as it is.
        if (user == null) {
            user = system.getenv(HSM_USER);
        }
        String password = system.getProperty(HSM_PASSWORD);
        if (password == null) {
            password = system.getenv(HSM_PASSWORD);
        }
        // Both values must be present. With only one of them set, no credentials are returned at
        // all.
        if (user == null || password == null) {
            return Optional.empty();
        }
        return Optional.of(new Credential(user, password.toCharArray()));
    }

    /**
     * @return a handler that answers a NameCallback with the username and a PasswordCallback with
     *         the password, and rejects any other callback
     */
    CallbackHandler buildCallbackHandler() {
        return callbacks -> {
            for (final Callback callback : callbacks) {
                // Callbacks are answered in order, so an unsupported one throws after earlier
                // callbacks in the array were already filled.
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(username);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password);
                } else {
                    throw new UnsupportedCallbackException(callback,
                            ErrorMessages.LOGIN_CALLBACKHANDLER_UNSUPPORTED_CALLBACK_USED.getMessage());
                }
            }
        };
    }
}
