/*
 * Starts CloudHSM providers three ways and checks what each start leaves behind: from a
 * configuration file path, from the system property that the no-argument constructor reads, and
 * from cluster configuration objects. The first test expects one default provider at a time, so a
 * second file-based or no-argument start throws IllegalStateException until close() runs, and
 * close() empties the service list. The second test expects providers built from different cluster
 * objects to run together, each named after its cluster identifier. The third expects a missing or
 * malformed file to throw ProviderInitializationException.
 */
package com.amazonaws.cloudhsm.jce.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.cloudhsm.jce.jni.exception.ProviderInitializationException;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ProviderStartTest {

    @Test
    void startsFromAFileAndKeepsOneDefaultInstance() throws Exception {
        final Path config = Providers.configFile();
        final CloudHsmProvider provider = new CloudHsmProvider(config.toString());
        try {
            assertEquals("CloudHSM", provider.getName());
            // getInfo is also passed as the failure message, so a mismatch prints the whole info
            // string.
            assertTrue(provider.getInfo().contains("Label: hsmstub"), provider.getInfo());
            assertNotNull(provider.getService("KeyStore", "CloudHSM"));
            // Both constructors compete for the default instance that the open provider already
            // holds, so each is expected to be refused.
            assertThrows(IllegalStateException.class, () -> new CloudHsmProvider(config.toString()));
            assertThrows(IllegalStateException.class, CloudHsmProvider::new);
        } finally {
            provider.close();
        }
        // Checked after the finally block so the assertion sees the provider only after close()
        // has run.
        assertTrue(provider.getServices().isEmpty());

        // close() freed the default slot; the default constructor finds the file through the setting.
        System.setProperty("hsmstub.config", config.toString());
        try (CloudHsmProvider byDefault = new CloudHsmProvider()) {
            assertNotNull(byDefault.getService("KeyStore", "CloudHSM"));
        } finally {
            // Clearing the property in finally keeps it from reaching other tests in the same JVM,
            // even when the start fails.
            System.clearProperty("hsmstub.config");
        }
    }

    @Test
    void clustersFromConfigurationObjectsRunSideBySide() throws Exception {
        // The two servers, the reconnect option and the proxy host mapping only have to be
        // accepted; the assertions check only the name and info text.
        final CloudHsmCluster cluster = CloudHsmCluster.builder()
                .withClusterUniqueIdentifier("cluster-one")
                .withHsmCAFilePath("/opt/cloudhsm/etc/customerCA.crt")
                .withServer(CloudHsmServer.builder().withHostIP("localhost").withPort(2223).build())
                .withServer(CloudHsmServer.builder().withHostIP("127.0.0.1").withPort(2225).build())
                .withOptions("reconnect", true)
                .withProxyHostnamesConfig(new CloudHsmProxyHostnamesConfig("socks5", Map.of("localhost", "proxy.local")))
                .build();
        // try-with-resources closes two before one, so both providers are released even when an
        // assertion fails.
        try (CloudHsmProvider one = new CloudHsmProvider(CloudHsmProviderConfig.builder().withCluster(cluster).build());
             CloudHsmProvider two = Providers.provider("cluster-two")) {
            assertEquals("cluster-one", one.getName());
            assertEquals("cluster-two", two.getName());
            assertTrue(one.getInfo().contains("cluster-one"));
            assertTrue(two.getInfo().contains("cluster-two"));
        }
    }

    @Test
    void aMissingOrUnreadableConfigurationFails() throws Exception {
        assertThrows(ProviderInitializationException.class, () -> new CloudHsmProvider("/nonexistent/cloudhsm-jce.cfg"));
        // An unterminated JSON array, so the file exists but its content cannot be parsed.
        final Path broken = Providers.configFile("{\"clusters\": [");
        assertThrows(ProviderInitializationException.class, () -> new CloudHsmProvider(broken.toString()));
        // A failed start leaves the default slot free.
        new CloudHsmProvider(Providers.configFile().toString()).close();
    }
}
