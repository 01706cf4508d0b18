/*
 * Collects client settings in a fluent builder, and build turns them into a pooled client wrapped
 * in CloseableHttpClientDecorator. build creates a connection manager with the two timeouts and
 * installs a route planner that asks the ProxyProvider but skips no-proxy hosts. It then wraps the
 * result with a default RequestConfig that carries the same timeouts. Subclasses reach the shared
 * HttpClientBuilder and defaultHost through protected fields, and every setter returns T through
 * self, so chained calls keep the subclass type.
 */
package org.jalrenor.client5.http;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.ExecChainHandler;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.impl.routing.DefaultRoutePlanner;
import org.apache.hc.client5.http.routing.HttpRoutePlanner;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.Timeout;

/**
 * Base of the client builders: timeouts, exec interceptors, proxy routing and the host that a
 * request naming no host is sent to.
 */
public class HttpBuilderBase<T extends HttpBuilderBase> {
    /**
     * One HttpClientBuilder per builder instance; each build call sets the connection manager and
     * route planner on this same object again.
     */
    protected HttpClientBuilder builder = HttpClientBuilder.create();
    /**
     * Used only for requests that carry no target host; it stays null unless set.
     */
    protected HttpHost defaultHost;
    protected String noProxyHosts;
    private ProxyProvider proxyProvider;
    /**
     * Both timeouts stay 0 unless set and are passed to Timeout unchanged.
     */
    private int connectionTimeout;
    private int socketTimeout;

    @SuppressWarnings("unchecked")
    private T self() {
        // The unchecked cast is correct only while T is the concrete subclass itself, as in Sub
        // extends HttpBuilderBase<Sub>.
        return (T) this;
    }

    public T connectionTimeout(int millis) {
        this.connectionTimeout = millis;
        return self();
    }

    public T socketTimeout(int millis) {
        this.socketTimeout = millis;
        return self();
    }

    /**
     * The handler is placed first in the exec chain, so it sees each request before any
     * connection is opened.
     */
    public T addExecInterceptor(String name, ExecChainHandler handler) {
        builder.addExecInterceptorFirst(name, handler);
        return self();
    }

    /**
     * The provider is asked for the proxy each time a route is planned.
     */
    public T proxyProvider(ProxyProvider proxyProvider) {
        this.proxyProvider = proxyProvider;
        return self();
    }

    /**
     * Comma-separated hosts that are reached without the proxy, each with its subdomains.
     */
    public T noProxyHosts(String noProxyHosts) {
        this.noProxyHosts = noProxyHosts;
        return self();
    }

    protected PoolingHttpClientConnectionManager configConnectionManager() {
        PoolingHttpClientConnectionManager connectionManager = PoolingHttpClientConnectionManagerBuilder.create()
                .setDefaultConnectionConfig(ConnectionConfig.custom()
                        .setConnectTimeout(Timeout.ofMilliseconds(connectionTimeout))
                        .setSocketTimeout(Timeout.ofMilliseconds(socketTimeout))
                        .build())
                .build();
        // The manager is installed here and also returned, because build must pass it to the
        // decorator so that close shuts it down.
        builder.setConnectionManager(connectionManager);
        return connectionManager;
    }

    @SuppressWarnings("deprecation")
    protected RequestConfig getDefaultRequestConfig() {
        // Repeats the timeouts at request level: connect timeout through the deprecated setter,
        // hence the suppression, and socketTimeout as the response timeout.
        return RequestConfig.custom()
                .setConnectTimeout(Timeout.ofMilliseconds(connectionTimeout))
                .setResponseTimeout(Timeout.ofMilliseconds(socketTimeout))
                .build();
    }

    protected HttpRoutePlanner buildRoutePlanner(String noProxyHosts) {
        // Overriding only determineProxy keeps DefaultRoutePlanner's normal route planning; a null
        // port resolver makes it use its default.
        HttpRoutePlanner planner = new DefaultRoutePlanner(null) {
            @Override
            protected HttpHost determineProxy(HttpHost target, HttpContext context) {
                // The provider is consulted on every route, so a changed proxy applies from the
                // next request; a null provider or a null proxy gives a direct route.
                HttpHost proxy = proxyProvider == null ? null : proxyProvider.getProxy();
                return proxy == null || isNoProxyHost(target.getHostName(), noProxyHosts) ? null : proxy;
            }
        };
        // A null target is replaced by defaultHost before planning, so a relative request such as
        // "/api/x" goes there.
        return (target, context) -> planner.determineRoute(target != null ? target : defaultHost, context);
    }

    private static boolean isNoProxyHost(String host, String noProxyHosts) {
        // Trace for "other.test, .allowed.test": the entries trim to "other.test" and
        // ".allowed.test", and the leading dot is dropped to give "allowed.test". That entry
        // matches "allowed.test" by equality and "api.allowed.test" by the ".allowed.test" suffix,
        // but not "notallowed.test". A null list becomes empty, so no host is exempt.
        return Arrays.stream(StringUtils.split(StringUtils.defaultString(noProxyHosts), ','))
                .map(entry -> StringUtils.removeStart(entry.trim(), "."))
                .anyMatch(entry -> host.equalsIgnoreCase(entry) || StringUtils.endsWithIgnoreCase(host, "." + entry));
    }

    public CloseableHttpClient build() {
        // Must run before builder.build so that the built client uses this manager.
        PoolingHttpClientConnectionManager connectionManager = configConnectionManager();
        builder.setRoutePlanner(buildRoutePlanner(noProxyHosts));
        return new CloseableHttpClientDecorator(builder.build(), connectionManager, getDefaultRequestConfig());
    }
}
