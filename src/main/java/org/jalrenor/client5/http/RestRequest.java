package org.jalrenor.client5.http;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A generic object representation of a REST request. Supports different HTTP operations and provides automatic support
 * for building HTTP requests by specifying query parameters, headers and body.
 */
public class RestRequest {
    private final String method;
    private final String path;
    private final byte[] body;
    private final List<Pair<String, String>> queryParams;
    private final List<Pair<String, String>> headers;
    private final Integer socketTimeout;
    private final Integer connectTimeout;

    /**
     * Internal constructor for the HTTP request. To create an instance, please use the {@link #request(String, String)}
     * method.
     */
    private RestRequest(@Nonnull String method, @Nonnull String path, @Nullable byte[] body,
                        @Nonnull List<Pair<String, String>> queryParams, @Nonnull List<Pair<String, String>> headers,
                        Integer socketTimeout, Integer connectTimeout) {
        this.method = Objects.requireNonNull(method, "method is required");
        this.path = Objects.requireNonNull(path, "path is required");
        // Copies the caller's array so changes made to it after build() do not alter this request;
        // a null body stays null.
        this.body = body == null ? null : Arrays.copyOf(body, body.length);
        // Snapshot of the builder's list, so later queryParam() calls on the same builder do not
        // reach an already built request; callers cannot modify the result.
        this.queryParams = Collections.unmodifiableList(new ArrayList<>(queryParams));
        this.headers = Collections.unmodifiableList(new ArrayList<>(headers));
        this.socketTimeout = socketTimeout;
        this.connectTimeout = connectTimeout;
    }

    /**
     * Any non-null method string is accepted without further checks; the shortcuts below just pass
     * the standard verb names.
     */
    public static Builder request(@Nonnull String method, @Nonnull String path) {
        return new Builder(method, path);
    }

    public static Builder get(@Nonnull String path) {
        return request("GET", path);
    }

    public static Builder post(@Nonnull String path) {
        return request("POST", path);
    }

    public static Builder put(@Nonnull String path) {
        return request("PUT", path);
    }

    public static Builder patch(@Nonnull String path) {
        return request("PATCH", path);
    }

    public static Builder delete(@Nonnull String path) {
        return request("DELETE", path);
    }

    public static Builder head(@Nonnull String path) {
        return request("HEAD", path);
    }

    /**
     * Return the REST operation (e.g GET, POST etc.).
     */
    @Nonnull
    public String getMethod() {
        return method;
    }

    /**
     * Return the REST operation's path.
     */
    @Nonnull
    public String getPath() {
        return path;
    }

    /**
     * Return the REST operation's body.
     */
    @Nullable
    public byte[] getBody() {
        return body;
    }

    /**
     * Return an immutable list of the REST operation's query parameters.
     */
    @Nonnull
    public List<Pair<String, String>> getQueryParams() {
        return queryParams;
    }

    /**
     * Return an immutable list of the REST operation's headers.
     */
    @Nonnull
    public List<Pair<String, String>> getHeaders() {
        return headers;
    }

    /**
     * Return the socket timeout of the request or null if the request will use the default timeout.
     */
    @Nullable
    public Integer getSocketTimeout() {
        return socketTimeout;
    }


    /**
     * Return the connect timeout of the request or null if the request will use the default timeout.
     */
    @Nullable
    public Integer getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * A builder for creating a {@link RestRequest} object.
     */
    public static class Builder {
        private final String method;
        private final String path;
        private byte[] body;
        private final List<Pair<String, String>> queryParams = new ArrayList<>();
        private final List<Pair<String, String>> headers = new ArrayList<>();
        /**
         * Null means the request uses the default timeout, as the getters report.
         */
        private Integer socketTimeout = null;
        private Integer connectTimeout = null;

        /**
         * Private constructor.
         */
        private Builder(@Nonnull String method, @Nonnull String path) {
            this.method = Objects.requireNonNull(method, "method is required");
            this.path = Objects.requireNonNull(path, "path is required");
        }

        /**
         * Set the operation's body.
         *
         * @param body The operation's body to set.
         */
        @Nonnull
        public Builder body(byte[] body) {
            // Only the reference is kept here, so changes to the array before build() are still
            // picked up; the copy is made at build time.
            this.body = body;
            return this;
        }

        /**
         * Set the operation's body.
         *
         * @param body The operation's body to set.
         * @param charset The text encoding (e.g UTF-8) of the body.
         */
        @Nonnull
        public Builder body(String body, Charset charset) {
            // A null charset falls back to UTF-8. A null body clears any body set earlier instead
            // of failing.
            charset = charset == null ? StandardCharsets.UTF_8 : charset;
            this.body = body == null ? null : body.getBytes(charset);
            return this;
        }

        /**
         * Add a query parameter to the operation. Multiple query parameters with the same names can be specified.
         *
         * @param key The parameter's name.
         * @param value The parameter's value.
         */
        @Nonnull
        public Builder queryParam(@Nonnull String key, String value) {
            // Entries are appended in call order and duplicates are kept, so the same key may
            // appear several times. The value may be null.
            queryParams.add(Pair.of(key, value));
            return this;
        }

        /**
         * Add a header to the operation. Multiple headers with the same names can be specified.
         *
         * @param name The header's name.
         * @param value The header's value.
         */
        @Nonnull
        public Builder header(@Nonnull String name, String value) {
            headers.add(Pair.of(name, value));
            return this;
        }

        /**
         * Add the `Content-Type` header to the operation.
         *
         * @param contentType The content type to set.
         */
        @Nonnull
        public Builder contentType(@Nonnull String contentType) {
            // Appends rather than replaces, so calling this twice yields two Content-Type headers.
            return header("Content-Type", contentType);
        }

        /**
         * Config socket (read) timeout.
         */
        public Builder socketTimeout(Integer socketTimeout) {
            // Passing null restores the default timeout.
            this.socketTimeout = socketTimeout;
            return this;
        }

        /**
         * Config connect timeout.
         */
        public Builder connectTimeout(Integer connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /**
         * Build an instance of {@link RestRequest}.
         */
        public RestRequest build() {
            // Each call takes its own snapshot, so one builder can produce several independent
            // requests.
            return new RestRequest(method, path, body, queryParams, headers, socketTimeout, connectTimeout);
        }
    }
}
