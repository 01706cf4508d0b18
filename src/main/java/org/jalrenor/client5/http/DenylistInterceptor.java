package org.jalrenor.client5.http;

import java.io.IOException;
import java.net.URI;

import lombok.SneakyThrows;
import org.apache.hc.client5.http.classic.ExecChain;
import org.apache.hc.client5.http.classic.ExecChainHandler;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpException;
import org.jalrenor.client5.util.DenylistValidator;

/**
 *
 * This interceptor is used to deny list the uri request.
 *
 */
public class DenylistInterceptor implements ExecChainHandler {
    private final DenylistValidator denylistValidator;

    public DenylistInterceptor(DenylistValidator denylistValidator) {
        this.denylistValidator = denylistValidator;
    }

    @Override
    @SneakyThrows
    public ClassicHttpResponse execute(ClassicHttpRequest request, ExecChain.Scope scope, ExecChain chain) throws IOException, HttpException {
        URI uri = request.getUri();
        // If the request includes uri without scheme and host (For e.g /jfconnect/access), aggregate the route target host.
        if (uri.getHost() == null) {
            // Only the route's host name is checked, always under https. The port and path are
            // dropped.
            uri = URI.create("https://" + scope.route.getTargetHost().getHostName());
        }
        // This runs before proceed, so if it throws, the request is never sent.
        denylistValidator.assertIsDenylisted(uri);
        return chain.proceed(request, scope);
    }
}
