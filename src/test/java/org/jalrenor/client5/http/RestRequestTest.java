/*
 * Checks that RestRequest.Builder copies its state at build. Changing the body array or adding a
 * query param afterwards leaves the request unchanged. Query params and headers keep call order
 * and duplicates, contentType is stored as a Content-Type header, and the returned header list
 * refuses additions.
 */
package org.jalrenor.client5.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class RestRequestTest {

    @Test
    void builtRequestIsImmutableAndKeepsCallOrder() {
        byte[] body = {1, 2};
        RestRequest.Builder builder = RestRequest.get("/api").body(body)
                .queryParam("b", "1").queryParam("a", "2").queryParam("b", "3")
                .header("X-One", "1").contentType("text/plain");
        RestRequest request = builder.build();
        // Changed after build; the assertion below expects the original bytes.
        body[0] = 9;
        builder.queryParam("late", "x");

        assertEquals("GET", request.getMethod());
        assertArrayEquals(new byte[] {1, 2}, request.getBody());
        assertEquals(List.of(Pair.of("b", "1"), Pair.of("a", "2"), Pair.of("b", "3")), request.getQueryParams());
        assertEquals(List.of(Pair.of("X-One", "1"), Pair.of("Content-Type", "text/plain")), request.getHeaders());
        assertThrows(UnsupportedOperationException.class, () -> request.getHeaders().add(Pair.of("X", "y")));
    }
}
