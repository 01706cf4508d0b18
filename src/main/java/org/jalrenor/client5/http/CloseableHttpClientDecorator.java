/*
 * Wraps a built client so that each request gets a default RequestConfig unless the caller's
 * context already holds one, and so that closing it also closes the connection pool passed in.
 * doExecute prepares an HttpClientContext, fills in the config, and then hands the call to the
 * wrapped client. Both close methods close the wrapped client first and then the pool, with the
 * same mode.
 */
package org.jalrenor.client5.http;

import java.io.IOException;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.io.CloseMode;

/**
 * A {@link CloseableHttpClient} that sends requests through the wrapped client with its own default
 * {@link RequestConfig}, and closes the wrapped client and its connection pool together.
 */
public class CloseableHttpClientDecorator extends CloseableHttpClient {
    /**
     * The client that actually sends requests. This class only adds context defaults before
     * delegating to it.
     */
    private final CloseableHttpClient closeableHttpClient;
    /**
     * Kept only so that close can shut it down; requests never touch it directly.
     */
    private final PoolingHttpClientConnectionManager clientConnectionManager;
    private final RequestConfig requestConfig;

    public CloseableHttpClientDecorator(CloseableHttpClient closeableHttpClient, PoolingHttpClientConnectionManager clientConnectionManager, RequestConfig requestConfig) {
        this.closeableHttpClient = closeableHttpClient;
        this.clientConnectionManager = clientConnectionManager;
        this.requestConfig = requestConfig;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected CloseableHttpResponse doExecute(HttpHost target, ClassicHttpRequest request, HttpContext context) throws IOException {
        // A null context gets a fresh one on each call, so defaults set below never carry over
        // between calls that pass no context.
        HttpClientContext clientContext = context == null ? HttpClientContext.create() : HttpClientContext.adapt(context);
        // A config the caller already put in the context wins; the default only fills the gap.
        if (clientContext.getAttribute(HttpClientContext.REQUEST_CONFIG) == null) {
            clientContext.setRequestConfig(requestConfig);
        }
        return closeableHttpClient.execute(target, request, clientContext);
    }

    @Override
    public void close(CloseMode closeMode) {
        closeableHttpClient.close(closeMode);
        // Closed after the wrapped client, with the same close mode, in both close variants.
        clientConnectionManager.close(closeMode);
    }

    @Override
    public void close() throws IOException {
        closeableHttpClient.close();
        clientConnectionManager.close();
    }
}
