/*
 * Response handler that hands back the raw response unchanged for the caller of execute;
 * handleResponse is overridden, so this class never calls handleEntity.
 */
package org.jalrenor.client5.util;

import org.apache.hc.client5.http.impl.classic.AbstractHttpClientResponseHandler;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;

public class IdentityResponseHandler extends AbstractHttpClientResponseHandler<ClassicHttpResponse> {

    @Override
    public ClassicHttpResponse handleResponse(final ClassicHttpResponse response){
        return response;
    }

    @Override
    public ClassicHttpResponse handleEntity(HttpEntity entity) {
        return null;
    }
}
