package org.jalrenor.client5.http;

import static org.jalrenor.client5.LocalSupport.respond;
import static org.jalrenor.client5.LocalSupport.startServer;
import static org.jalrenor.client5.LocalSupport.sysConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.cache.CacheBuilder;
import com.jalrenor.sysconf.SysConfig;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.jalrenor.client5.LocalSupport;
import org.jalrenor.client5.http.exception.DenylistHostException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DenylistHttpBuilderTest {
    private static HttpServer server;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        LocalSupport.startDns();
        // /redirect answers 302 to evil.test on the same port; every other path answers 200 "ok".
        server = startServer(exchange -> {
            if (exchange.getRequestURI().getPath().equals("/redirect")) {
                exchange.getResponseHeaders().add("Location", "http://evil.test:" + port + "/");
                respond(exchange, 302, "");
            } else {
                respond(exchange, 200, "ok");
            }
        });
        // The handler reads port at request time, and this assignment comes before any request, so
        // the Location header is always complete.
        port = server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    private static CloseableHttpClient client(Path home, String... lines) throws Exception {
        SysConfig sysConfig = sysConfig(home, "shared.security.denylist.addresses=[evil.test, 127.0.0.5, 10.0.0.0/8]",
                "router.entrypoints.internalPort=" + port, String.join("\n", lines));
        // A new empty cache for each client, so no verdict carries over from one test to another.
        return new DenylistHttpBuilder<>(sysConfig, CacheBuilder.newBuilder().build()).build();
    }

    private static int status(CloseableHttpClient client, String host, String path) throws Exception {
        return client.execute(new HttpGet("http://" + host + ":" + port + path), response -> response.getCode());
    }

    /**
     * Nothing listens on the denylisted addresses, so a connection attempt would fail otherwise.
     */
    @Test
    void denylistedHostsFailBeforeConnecting(@TempDir Path home) throws Exception {
        try (CloseableHttpClient client = client(home, "shared.security.denylist.enabled=true")) {
            assertEquals(200, status(client, "allowed.test", "/"));
            // The 302 whose Location names the denylisted evil.test comes back as a plain status,
            // not as DenylistHostException.
            assertEquals(302, status(client, "allowed.test", "/redirect"));
            // bad-a.test is not listed by name; its A record, served by dnsmasq, is what gets it
            // refused.
            for (String host : new String[] {"evil.test", "127.0.0.5", "bad-a.test"}) {
                assertThrows(DenylistHostException.class, () -> status(client, host, "/"), host);
            }
        }
    }

    @Test
    void loopbackBlockingExemptsLocalhostOnTheRouterPort(@TempDir Path home) throws Exception {
        try (CloseableHttpClient client = client(home, "shared.security.denylist.enabled=true",
                "shared.security.denylist.block.loopback=true")) {
            assertEquals(200, status(client, "localhost", "/"));
            assertThrows(DenylistHostException.class, () -> status(client, "127.0.0.1", "/"));
        }
    }

    @Test
    void nothingIsCheckedWhenDisabled(@TempDir Path home) throws Exception {
        try (CloseableHttpClient client = client(home, "shared.security.denylist.block.loopback=true")) {
            assertEquals(200, status(client, "127.0.0.1", "/"));
        }
    }
}
