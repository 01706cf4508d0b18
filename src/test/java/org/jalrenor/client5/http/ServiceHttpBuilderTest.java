/*
 * Tests ServiceHttpBuilder routing. A relative URI goes to the URL listed for the service, or to
 * the router port with the service name as a path prefix, while an absolute URI goes where it
 * names. The tests also cover the license service's fixed https host, service-list parsing that
 * yields no blank name, name matching under a Turkish default locale, and refusal of a blank name.
 */
package org.jalrenor.client5.http;

import static org.jalrenor.client5.LocalSupport.respond;
import static org.jalrenor.client5.LocalSupport.startServer;
import static org.jalrenor.client5.LocalSupport.sysConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.message.BasicClassicHttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.jalrenor.client5.util.SysConfigServicelistLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceHttpBuilderTest {

    private static String get(CloseableHttpClient client, String uri) throws Exception {
        // Closes the client after its one request, so each built client serves exactly one call.
        try (client) {
            return client.execute(new HttpGet(uri), response -> EntityUtils.toString(response.getEntity()));
        }
    }

    @Test
    void relativeRequestGoesToTheServiceUrlOrTheRouter(@TempDir Path home) throws Exception {
        HttpServer catalog = startServer(exchange -> respond(exchange, 200, "catalog " + exchange.getRequestURI()));
        HttpServer router = startServer(exchange -> respond(exchange, 200, "router " + exchange.getRequestURI()));
        sysConfig(home, "router.entrypoints.internalPort=" + router.getAddress().getPort(),
                "shared.security.servicelist.services=[catalog]",
                "shared.security.servicelist.catalog=http://127.0.0.1:" + catalog.getAddress().getPort());
        // The builder is given only a service name here, so the home is supplied through this
        // property and cleared in finally.
        System.setProperty("sysconf.home", home.toString());
        try {
            // catalog is in the list, so "/api/x" goes to its URL unchanged.
            assertEquals("catalog /api/x", get(new ServiceHttpBuilder("catalog").build(), "/api/x"));
            // "other" is not in the list, so the request goes to the router with the name
            // prefixed: "/api/x" becomes "/other/api/x".
            assertEquals("router /other/api/x", get(new ServiceHttpBuilder("other").build(), "/api/x"));
            String absolute = "http://127.0.0.1:" + catalog.getAddress().getPort() + "/abs";
            // An absolute URI goes to the host it names, even for a builder whose service is not
            // listed.
            assertEquals("catalog /abs", get(new ServiceHttpBuilder("other").build(), absolute));
        } finally {
            System.clearProperty("sysconf.home");
            catalog.stop(0);
            router.stop(0);
        }
    }

    @Test
    void licenseIsRoutedToItsFixedUrl() throws Exception {
        List<HttpHost> targets = new ArrayList<>();
        CloseableHttpClient client = new ServiceHttpBuilder(ServiceHttpBuilder.JFrogService.LICENSE)
                .addExecInterceptor("route", (request, scope, chain) -> {
                    targets.add(scope.route.getTargetHost());
                    return new BasicClassicHttpResponse(204);
                }).build();
        try (client) {
            client.execute(new HttpGet("/api/v1/check"), response -> null);
        }
        assertEquals(List.of(new HttpHost("https", "license-service.example", 443)), targets);
    }

    @Test
    void emptyOrTrailingCommaServiceListRegistersNoBlankName(@TempDir Path home) throws Exception {
        // An empty list and a trailing comma both could yield an empty name; neither may register
        // "".
        assertFalse(new SysConfigServicelistLoader(sysConfig(home, "shared.security.servicelist.services=[]")).hasService(""));
        assertFalse(new SysConfigServicelistLoader(sysConfig(home, "shared.security.servicelist.services=[a,]",
                "shared.security.servicelist.a=http://127.0.0.1:1")).hasService(""));
    }

    @Test
    void serviceNameIsMatchedWhateverTheDefaultLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr"));
        try {
            assertEquals(new HttpHost("https", "license-service.example", 443), new ServiceHttpBuilder("license").defaultHost);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void blankServiceIsRefused() {
        // A name of only whitespace counts as blank, not just an empty one.
        assertThrows(IllegalArgumentException.class, () -> new ServiceHttpBuilder(" "));
    }
}
