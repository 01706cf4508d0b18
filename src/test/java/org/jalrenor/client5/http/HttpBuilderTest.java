/*
 * Tests the plain HttpBuilder against two loopback JDK servers. One answers "direct" and delays
 * /slow by a second. The other serves as the proxy and echoes the request URI it received. One
 * test covers timeouts, exec interceptors and close; the other covers proxy routing with no-proxy
 * hosts and their subdomains.
 */
package org.jalrenor.client5.http;

import static org.jalrenor.client5.LocalSupport.respond;
import static org.jalrenor.client5.LocalSupport.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpBuilderTest {
    private static HttpServer server;
    private static HttpServer proxy;

    @BeforeAll
    static void startServers() throws Exception {
        server = startServer(exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    // One second is longer than the 300 ms socket timeout of the first test, so
                    // /slow must time out.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            respond(exchange, 200, "direct");
        });
        // A proxied request line carries the absolute URI, so the body shows the full target URL.
        proxy = startServer(exchange -> respond(exchange, 200, "proxied " + exchange.getRequestURI()));
    }

    @AfterAll
    static void stopServers() {
        server.stop(0);
        proxy.stop(0);
    }

    private static String get(CloseableHttpClient client, String host) throws Exception {
        String url = "http://" + host + ":" + server.getAddress().getPort() + "/";
        return client.execute(new HttpGet(url), response -> EntityUtils.toString(response.getEntity()));
    }

    @Test
    void plainClientReachesServerTimesOutAndClosesPool() throws Exception {
        List<String> seen = new ArrayList<>();
        // 300 ms becomes both the connection's socket timeout and the request's response timeout.
        CloseableHttpClient client = new HttpBuilder().connectionTimeout(1000).socketTimeout(300)
                .addExecInterceptor("seen", (request, scope, chain) -> {
                    // Placed first in the exec chain, so it records the path of each request
                    // before any connection is made.
                    seen.add(request.getPath());
                    return chain.proceed(request, scope);
                }).build();

        assertEquals("direct", get(client, "127.0.0.1"));
        // One entry, from the single request sent so far.
        assertEquals(List.of("/"), seen);
        String slow = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow";
        assertThrows(SocketTimeoutException.class, () -> client.execute(new HttpGet(slow), response -> null));

        client.close();
        // A request on the closed client fails with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> get(client, "127.0.0.1"));
    }

    @Test
    void proxyIsSkippedForNoProxyHostsAndTheirSubdomains() throws Exception {
        HttpHost proxyHost = new HttpHost("127.0.0.1", proxy.getAddress().getPort());
        try (CloseableHttpClient client = new HttpBuilder().proxyProvider(() -> proxyHost)
                .noProxyHosts("other.test, allowed.test").build()) {
            int port = server.getAddress().getPort();
            // localhost is not a no-proxy host, so the request goes through the proxy, whose reply
            // shows the absolute URI it got.
            assertEquals("proxied http://localhost:" + port + "/", get(client, "localhost"));
            assertEquals("direct", get(client, "allowed.test"));
            // A subdomain of a listed entry is also reached directly.
            assertEquals("direct", get(client, "api.allowed.test"));
        }
    }
}
