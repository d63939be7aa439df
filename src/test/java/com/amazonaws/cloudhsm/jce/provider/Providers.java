package com.amazonaws.cloudhsm.jce.provider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/** Starts providers on the native-library stand-in, whose crypto users are set here. */
final class Providers {
    static final String USER = "crypto_user";
    static final String PASSWORD = "Secret123";

    static {
        // This runs when the class is first used, which every test does before it starts a
        // provider. The format is user:password.
        System.setProperty("hsmstub.users", USER + ":" + PASSWORD);
    }

    private Providers() {
    }

    /** A temporary configuration file holding the given JSON. */
    static Path configFile(String json) throws IOException {
        final Path file = Files.createTempFile("cloudhsm-jce", ".cfg");
        Files.writeString(file, json);
        // The file is removed when the JVM exits, not when the test ends.
        file.toFile().deleteOnExit();
        return file;
    }

    /** A configuration file for one server on this machine. */
    static Path configFile() throws IOException {
        return configFile("{\"clusters\":[{\"type\":\"hsm1\",\"cluster\":{\"hsm_ca_file\":\"ca.crt\","
                + "\"servers\":[{\"hostname\":\"localhost\",\"port\":2223}]}}]}");
    }

    /** A provider for a cluster of its own, built from a configuration object. */
    static CloudHsmProvider provider(String clusterId) throws Exception {
        // The cluster id also becomes the provider's name, so each caller must pass an id no other
        // open provider uses.
        final CloudHsmCluster cluster = CloudHsmCluster.builder()
                .withClusterUniqueIdentifier(clusterId)
                .withHsmCAFilePath("ca.crt")
                .withServer(CloudHsmServer.builder().withHostIP("localhost").build())
                .build();
        return new CloudHsmProvider(CloudHsmProviderConfig.builder().withCluster(cluster).build());
    }

    /** A logged-in provider for a cluster of its own. */
    static CloudHsmProvider loggedIn(String clusterId) throws Exception {
        final CloudHsmProvider provider = provider(clusterId);
        provider.login(null, handler(USER, PASSWORD));
        return provider;
    }

    /** A handler answering the name and password callbacks. */
    static CallbackHandler handler(String user, String password) {
        // Fills only name and password callbacks. Any other callback type makes the login fail
        // with UnsupportedCallbackException.
        return callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(user);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        };
    }
}
