package org.jalrenor.client5.util;

import static org.jalrenor.client5.LocalSupport.respond;
import static org.jalrenor.client5.LocalSupport.startServer;
import static org.jalrenor.client5.LocalSupport.sysConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.UnknownHostException;
import java.nio.file.Path;
import java.util.Set;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.jalrenor.client5.LocalSupport;
import org.jalrenor.client5.http.exception.DenylistHostException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class DenylistUtilsTest {
    /**
     * One name, one single address and one CIDR range.
     */
    private static final String ADDRESSES = "shared.security.denylist.addresses=[evil.test, 127.0.0.5, 10.0.0.0/8]";

    @BeforeAll
    static void startDns() throws Exception {
        LocalSupport.startDns();
    }

    @Test
    void loopbackAndPrivateRangeFollowTheFlags(@TempDir Path home) throws Exception {
        // The same home is reused; each sysConfig call overwrites system.properties.
        DenylistUtils flagsOn = new DenylistUtils(sysConfig(home, ADDRESSES,
                "shared.security.denylist.block.loopback=true", "shared.security.denylist.block.private.range=true"));
        assertTrue(flagsOn.testIsDenylisted("127.0.0.1"));
        assertTrue(flagsOn.testIsDenylisted("192.168.1.1"));

        // The rewritten file lacks both flags, so loopback and private ranges are no longer
        // blocked.
        DenylistUtils flagsOff = new DenylistUtils(sysConfig(home, ADDRESSES));
        assertFalse(flagsOff.testIsDenylisted("127.0.0.1"));
        assertFalse(flagsOff.testIsDenylisted("192.168.1.1"));
        assertTrue(flagsOff.testIsDenylisted("10.1.2.3"));
    }

    @Test
    void validatorCachesVerdictsFollowsCnamesAndRefusesUnknownNames() {
        Cache<String, Boolean> cache = CacheBuilder.newBuilder().build();
        DenylistValidator validator = new DenylistValidator(Set.of("evil.test", "127.0.0.5"), cache);

        assertTrue(validator.isBlocked("127.0.0.5"));
        // The verdict is cached under the host string as given.
        assertEquals(true, cache.getIfPresent("127.0.0.5"));
        // allowed.test is not listed, yet a cached true makes it blocked, so the cache is
        // consulted before any lookup.
        cache.put("allowed.test", true);
        assertTrue(validator.isBlocked("allowed.test"));
        // alias.test is a CNAME of bad-a.test, whose A record is denylisted.
        assertTrue(validator.isBlocked("alias.test"));
        // No record exists for this name, and dnsmasq does not forward .test, so the lookup fails
        // instead of returning false.
        assertThrows(UnknownHostException.class, () -> validator.isBlocked("nosuch.test"));
    }

    @Test
    void shadowModeReportsWithoutBlocking() {
        Cache<String, Boolean> cache = CacheBuilder.newBuilder().build();
        DenylistValidator validator = new DenylistValidator(Set.of("evil.test"), cache);
        validator.setShadowMode(true);

        // evil.test is listed, yet shadow mode reports it as allowed and leaves nothing in the
        // cache.
        assertFalse(validator.isBlocked("evil.test"));
        assertNull(cache.getIfPresent("evil.test"));
    }

    @Test
    void testConnectionReturnsAnyStatusAndLastsAtLeastTheTimeout(@TempDir Path home) throws Throwable {
        HttpServer server = startServer(exchange -> respond(exchange, 503, "down"));
        DenylistUtils utils = new DenylistUtils(sysConfig(home, ADDRESSES, "shared.security.denylist.enabled=true"));
        utils.setTimeoutMillis(400);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // Even the immediate 503 must take at least the 400 ms timeout, and the denylisted
            // host below must too.
            atLeast(400, () -> assertEquals(503, utils.testConnection(new HttpGet(url)).getCode()));
            atLeast(400, () -> assertThrows(DenylistHostException.class, () -> utils.testConnection(new HttpGet("http://evil.test/"))));
        } finally {
            server.stop(0);
        }
    }

    private static void atLeast(long millis, Executable call) throws Throwable {
        long start = System.nanoTime();
        call.execute();
        // Integer division floors to whole milliseconds, so 399.9 ms counts as 399 and fails.
        assertTrue((System.nanoTime() - start) / 1_000_000 >= millis);
    }
}
