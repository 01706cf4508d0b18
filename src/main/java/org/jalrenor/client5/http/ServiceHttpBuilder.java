/*
 * Resolves the base host for an HTTP client aimed at a named service and builds a wrapped client
 * from it. The constructors take the host from a JFrogService constant that carries a fixed URL,
 * or else from the service list loader. build() falls back to a local router port when neither
 * gave a host, and marks the client internal so that it is wrapped with the service name.
 */
package org.jalrenor.client5.http;

import com.jalrenor.sysconf.SysConfig;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.HttpHost;
import org.jalrenor.client5.util.ServicelistLoader;
import org.jalrenor.client5.util.SysConfigServicelistLoader;
import org.jalrenor.common.ArgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A builder for the HTTP client when specialized services are used.
 */
public class ServiceHttpBuilder extends HttpBuilder {
    private static final Logger log = LoggerFactory.getLogger(ServiceHttpBuilder.class);

    private final String service;
    private boolean isInternal;

    /**
     * @param service The target service name. It might be a JFrog platform service name.
     */
    public ServiceHttpBuilder(String service) {
        this(service, new SysConfigServicelistLoader());
    }

    /**
     * @param service The target service name.
     * @param loader The service list loader.
     */
    @SneakyThrows
    public ServiceHttpBuilder(String service, ServicelistLoader loader) {
        super();

        // The service name must be non-blank; the loader must be non-null.
        this.service = ArgUtils.requireNonBlank(service, "service cannot be empty");
        ArgUtils.requireSatisfies(loader, Objects::nonNull, "loader cannot be null");
        final String normalizedService = service.toUpperCase(Locale.ROOT);
        // contains() matches the exact lowercase service string, while valueOf() needs the
        // uppercased constant name. For example, "license" matches and uses its fixed URL. "xray"
        // matches but has no URL, so it goes on to the loader. "XRAY" fails contains() and goes
        // straight to the loader.
        if (JFrogService.contains(service) && JFrogService.valueOf(normalizedService).hasUrl()) {
            this.defaultHost = HttpHost.create(JFrogService.valueOf(normalizedService).getUrl());
        } else if (loader.hasService(service)) {
            this.defaultHost = HttpHost.create(loader.getUrl(service));
        }
    }

    /**
     * @param service The target JFrog service.
     * @param loader The service list loader.
     */
    public ServiceHttpBuilder(JFrogService service, ServicelistLoader loader) {
        this(service.getService(), loader);
    }

    /**
     * @param service The target JFrog service.
     */
    public ServiceHttpBuilder(JFrogService service) {
        this(service, new SysConfigServicelistLoader());
    }


    @Override
    public CloseableHttpClient build() {
        PoolingHttpClientConnectionManager connectionMgr = configConnectionManager();
        // An explicitly set no-proxy list wins; when it is blank, the NO_PROXY environment
        // variable is used.
        String noProxyHostsList = StringUtils.isBlank(this.noProxyHosts) ? System.getenv("NO_PROXY"): this.noProxyHosts;

        // defaultHost is assigned here, so a later build() on the same builder skips this block,
        // while isInternal stays true.
        if (this.defaultHost == null) {
            try {
                SysConfig sysConfig = new SysConfig.Builder().withHome(SysConfig.detectAbsoluteHomeDir().getAbsolutePath()).build();
                // The port is read from the system configuration key, defaulting to 8046 when the
                // key is absent.
                this.defaultHost = new HttpHost("http", "localhost", sysConfig.getInt("router.entrypoints.internalPort", 8046));
            } catch (IllegalStateException e) {
                log.warn("Failed to load the parameters from the system configuration, continue without it. Error: {}", e.getMessage());
                log.debug(e.getMessage(), e);

                // A failed configuration load still yields a local host on the same default port.
                this.defaultHost = new HttpHost("http", "localhost", 8046);
            }
        
            isInternal = true;
        }

        // The route planner must be set before builder.build() so the built client uses the
        // no-proxy list.
        builder.setRoutePlanner(this.buildRoutePlanner(noProxyHostsList));

        // Only clients that fell back to the local host get the service-aware decorator.
        if (isInternal) {
            return new CloseableServiceHttpClientDecorator(builder.build(), connectionMgr, getDefaultRequestConfig(), service);
        }
        return new CloseableHttpClientDecorator(builder.build(), connectionMgr, getDefaultRequestConfig());
    }

    public enum JFrogService {
        XRAY("xray"),
        ACCESS("access"),
        METADATA("metadata"),
        ARTIFACTORY("artifactory"),
        LICENSE("license", "https://license-service.example:443");

        private final String service;
        private final String url;

        JFrogService(String service) {
            this.service = service;
            this.url = null;
        }

        JFrogService(String service, String url) {
            this.service = service;
            this.url = url;
        }

        public String getService() {
            return service;
        }

        public String getUrl() {
            return url;
        }

        public boolean hasUrl() {
            return url != null;
        }

        /**
         * The match is case-sensitive against each constant's service string.
         */
        public static boolean contains(String s) {
            return Arrays.stream(values()).anyMatch(t -> t.getService().equals(s));
        }
    }
}
