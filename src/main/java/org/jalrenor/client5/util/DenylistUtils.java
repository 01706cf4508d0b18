/*
 * Builds a DenylistValidator from configuration, with the denylist plus loopback and private-range
 * blocking that are both off by default, and offers two probes: a direct host check and an HTTP
 * request through a DenylistHttpBuilder client. The one-argument testConnection gives its builder
 * the same cache the validator uses. Each connection probe is padded so it lasts at least the
 * timeout, whether the request succeeds or throws.
 */
package org.jalrenor.client5.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.jalrenor.sysconf.SysConfig;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.jalrenor.client5.http.DenylistHttpBuilder;

public class DenylistUtils {

    private final DenylistValidator validator;
    private int timeoutMillis;
    private final SysConfig sysConfig;
    private final Cache<String, Boolean> cache;

    public DenylistUtils(SysConfig sysConfig) {
        // The default cache holds up to 1000 hosts and drops each entry one day after it was
        // written.
        this(sysConfig, CacheBuilder.newBuilder().maximumSize(1000).expireAfterWrite(Duration.ofDays(1)).build());
    }

    public DenylistUtils(SysConfig sysConfig, Cache<String, Boolean> cache) {
        this.sysConfig = sysConfig;
        this.cache = cache;
        validator = new DenylistValidator(new DenylistLoader(sysConfig).getDenylist(), cache);
        validator.setNeedBlockLoopback(sysConfig.getBoolean("shared.security.denylist.block.loopback", false));
        validator.setNeedBlockPrivateRange(sysConfig.getBoolean("shared.security.denylist.block.private.range", false));
        // Default of 5000 ms, used as both connection and socket timeout; it is read on every
        // testConnection call, so setTimeoutMillis affects later calls.
        timeoutMillis = 5000;
    }

    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public boolean testIsDenylisted(String host) {
        return validator.isBlocked(host);
    }

    public ClassicHttpResponse testConnection(DenylistHttpBuilder builder, ClassicHttpRequest request) throws IOException {
        Instant start = Instant.now();
        try (CloseableHttpClient client = builder.connectionTimeout(timeoutMillis).socketTimeout(timeoutMillis).build()) {
            // The clock restarts after the client is built, so padding counts only the request; if
            // build throws, the earlier start is used instead.
            start = Instant.now();
            ClassicHttpResponse res = client.execute(request, new IdentityResponseHandler());
            Instant end = Instant.now();
            sleepIfNeeded(timeoutMillis, Duration.between(start, end));
            return res;
        } catch (Exception e) {
            Instant end = Instant.now();
            sleepIfNeeded(timeoutMillis, Duration.between(start, end));
            throw e;
        }
    }

    public ClassicHttpResponse testConnection(ClassicHttpRequest request) throws IOException {
        return testConnection(new DenylistHttpBuilder(sysConfig, cache), request);
    }

    private void sleepIfNeeded(long timeout, Duration elapsed) {
        // Example: with a 5000 ms timeout and 1200 ms elapsed, it sleeps 3800 ms; at or past the
        // timeout it does not sleep.
        long waitFor = timeout - elapsed.toMillis();
        if (waitFor > 0) {
            try {
                Thread.sleep(waitFor);
            } catch (InterruptedException e) {
                // Restore interrupted state
                Thread.currentThread().interrupt();
            }
        }
    }
}
