/*
 * Checks that the cluster configuration builders validate their inputs and that
 * CloudHsmProviderConfig.toJson turns a cluster into an exact JSON text. Values pass from
 * CloudHsmServer and CloudHsmProxyHostnamesConfig into a CloudHsmCluster builder, and from there
 * into the provider config. Some refusals happen at a builder call, some at build, and one only
 * when the JSON is written.
 */
package com.amazonaws.cloudhsm.jce.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidParameterException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ClusterConfigurationTest {

    @Test
    void clusterConfigurationIsWrittenAsJson() {
        final CloudHsmCluster cluster = CloudHsmCluster.builder()
                .withClusterUniqueIdentifier("cluster-a")
                .withHsmCAFilePath("/etc/ca \"x\".crt")
                .withServer(CloudHsmServer.builder().withHostIP("hsm.local").withPort(2225).build())
                .withOptions("retries", 3)
                .withProxyHostnamesConfig(new CloudHsmProxyHostnamesConfig("socks5", Map.of("hsm.local", "proxy.local")))
                .build();
        final CloudHsmProviderConfig config = CloudHsmProviderConfig.builder().withCluster(cluster).build();
        // The check is on exact text. The quotes in the CA path come out escaped as
        // backslash-quote, the type is always hsm1, and the option is written as "retries": 3,
        // with a space after the colon that no other field has.
        assertEquals("{\"clusters\":[{\"type\":\"hsm1\",\"cluster\":{\"cluster_id\":\"cluster-a\","
                + "\"hsm_ca_file\":\"/etc/ca \\\"x\\\".crt\",\"servers\":[{\"hostname\":\"hsm.local\",\"port\":2225}],"
                + "\"proxy_hostnames\":{\"proxy_type\":\"socks5\",\"proxy_map\":{\"hsm.local\":\"proxy.local\"}},"
                + "\"options\":{\"retries\": 3}}}]}", config.toJson());
        assertEquals("cluster-a", config.getCluster().getClusterUniqueIdentifier());
    }

    @Test
    void invalidClusterInputIsRefused() {
        // Built without a port; the final assertion holds only if this counts as equal to a server
        // on port 2223.
        final CloudHsmServer server = CloudHsmServer.builder().withHostIP("hsm.local").build();
        // A cluster with a CA file but no server is refused at build.
        assertThrows(InvalidParameterException.class, () -> CloudHsmCluster.builder().withHsmCAFilePath("ca.crt").build());
        // A null server is refused at the withServer call itself, before any build.
        assertThrows(InvalidParameterException.class, () -> CloudHsmCluster.builder().withServer(null));
        assertThrows(InvalidParameterException.class, () -> CloudHsmServer.builder().withHostIP("").build());
        assertThrows(InvalidParameterException.class, () -> new CloudHsmProxyHostnamesConfig("", Map.of("a", "b")));
        assertThrows(InvalidParameterException.class, () -> new CloudHsmProxyHostnamesConfig("socks5", Map.of()));
        // An Integer option name with a String value is refused at withOptions, the reverse of the
        // accepted call in the test above.
        assertThrows(InvalidParameterException.class, () -> CloudHsmCluster.builder().withOptions(7, "x"));
        // The CA file is required in the JSON the client reads.
        final CloudHsmCluster noCa = CloudHsmCluster.builder().withServer(server).build();
        // Without a CA file the cluster still builds; the refusal comes only from toJson.
        assertThrows(InvalidParameterException.class, () -> CloudHsmProviderConfig.builder().withCluster(noCa).build().toJson());
        // Equal servers are one server.
        assertEquals(server, CloudHsmServer.builder().withHostIP("hsm.local").withPort(2223).build());
    }
}
