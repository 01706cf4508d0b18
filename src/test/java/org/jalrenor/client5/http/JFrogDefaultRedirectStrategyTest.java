/*
 * Checks the redirect strategy, built around a DenylistValidator, inside a stock HttpClient. A
 * redirect to an allowed host is followed to its 200. A redirect to a denylisted host, a 302 with
 * no Location, and a Location that is not a valid URI all return the 302 itself. dnsmasq must be
 * running so that allowed.test and evil.test resolve.
 */
package org.jalrenor.client5.http;

import static org.jalrenor.client5.LocalSupport.respond;
import static org.jalrenor.client5.LocalSupport.startServer;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.cache.CacheBuilder;
import com.sun.net.httpserver.HttpServer;

import java.util.Set;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.jalrenor.client5.LocalSupport;
import org.jalrenor.client5.util.DenylistValidator;
import org.junit.jupiter.api.Test;

class JFrogDefaultRedirectStrategyTest {

    @Test
    void followsRedirectsUnlessDenylistedOrWithoutValidLocation() throws Exception {
        LocalSupport.startDns();
        HttpServer server = startServer(exchange -> {
            // /to-allowed and /to-evil point to /done on the same port under two names, /bad puts
            // a space in the host, and any other path gets no Location.
            String location = switch (exchange.getRequestURI().getPath()) {
                case "/to-allowed" -> "http://allowed.test:" + exchange.getLocalAddress().getPort() + "/done";
                case "/to-evil" -> "http://evil.test:" + exchange.getLocalAddress().getPort() + "/done";
                case "/bad" -> "http://bad host/";
                default -> null;
            };
            if (location != null) {
                exchange.getResponseHeaders().add("Location", location);
            }
            // Only /done answers 200; every other path answers 302, with or without a Location.
            respond(exchange, exchange.getRequestURI().getPath().equals("/done") ? 200 : 302, "");
        });
        // Only evil.test is denylisted, with a fresh cache.
        DenylistValidator validator = new DenylistValidator(Set.of("evil.test"), CacheBuilder.newBuilder().build());
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try (CloseableHttpClient client = HttpClients.custom().setRedirectStrategy(new JFrogDefaultRedirectStrategy(validator)).build()) {
            // Each pair holds a path and the status the client must end with after any redirect
            // handling.
            for (String[] pathAndStatus : new String[][] {{"/to-allowed", "200"}, {"/to-evil", "302"}, {"/missing", "302"}, {"/bad", "302"}}) {
                int status = client.execute(new HttpGet(base + pathAndStatus[0]), response -> response.getCode());
                assertEquals(Integer.parseInt(pathAndStatus[1]), status, pathAndStatus[0]);
            }
        } finally {
            server.stop(0);
        }
    }
}
