/*
 * A single-method interface that supplies the proxy host, so a lambda can implement it.
 */
package org.jalrenor.client5.http;

import org.apache.hc.core5.http.HttpHost;

@FunctionalInterface
public interface ProxyProvider {
    HttpHost getProxy();
}
