package org.jalrenor.client5.http;

import java.io.IOException;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * A customized {@link org.apache.hc.client5.http.impl.classic.CloseableHttpClient} for an internal service.
 * <p>
 * Adds {@link #service} url component as a prefix to the original request uri e.g. if service is "artifactory" then
 * the new request uri will be "/artifactory/original-request-uri..."
 */
public class CloseableServiceHttpClientDecorator extends CloseableHttpClientDecorator {
    private final String service;

    public CloseableServiceHttpClientDecorator(CloseableHttpClient closeableHttpClient, PoolingHttpClientConnectionManager clientConnectionManager, RequestConfig requestConfig, String service) {
        super(closeableHttpClient, clientConnectionManager, requestConfig);
        this.service = service;
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, ClassicHttpRequest request, HttpContext context) throws IOException {
        // Every request is rewritten before it is handed to the parent client.
        return super.doExecute(target, getUpdatedRequest(request), context);
    }

    /**
     * SneakyThrows lets the checked URISyntaxException from getUri propagate unchecked.
     */
    @SneakyThrows
    private ClassicHttpRequest getUpdatedRequest(ClassicHttpRequest request) {
        // If this is external URI, return the original request.
        if (request.getUri().toString().matches("^https?://.*")) {
            return request;
        }

        // Return new request with service-path as a prefix.
        String currentUri = StringUtils.removeStart(request.getRequestUri(), "/");
        return ClassicRequestBuilder.copy(request).setUri("/" + service + "/" + currentUri).build();
    }
}
