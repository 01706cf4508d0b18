/*
 * Checks that setRedirectedToHosts splits on commas, semicolons, newlines and spaces, trimming the
 * ends, into five host names.
 */
package org.jalrenor.client5.http.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class ProxyConfigTest {

    @Test
    void redirectedToHostsSplitsOnEverySeparator() {
        ProxyConfig config = new ProxyConfig();
        config.setRedirectedToHosts(" a.com, b.com;c.com\nd.com e.com ");
        assertArrayEquals(new String[] {"a.com", "b.com", "c.com", "d.com", "e.com"}, config.getRedirectedToHostsList());
    }
}
