/*
 * Makes HttpClient follow a redirect only when the default strategy accepts it and the validator
 * does not block the host in the response's Location header. A missing or unparseable Location, or
 * any exception while checking, counts as blocked, so the redirect is not followed.
 */
package org.jalrenor.client5.http;

import java.net.URI;

import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.jalrenor.client5.util.DenylistValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JFrogDefaultRedirectStrategy extends DefaultRedirectStrategy {
    private static final Logger log = LoggerFactory.getLogger(JFrogDefaultRedirectStrategy.class);

    private final DenylistValidator denylistValidator;

    public JFrogDefaultRedirectStrategy(DenylistValidator denylistValidator) {
        this.denylistValidator = denylistValidator;
    }

    @Override
    public boolean isRedirected(final HttpRequest request,
                                final HttpResponse response,
                                final HttpContext context) throws ProtocolException {
        // The && short-circuits, so the Location header is read only for responses the parent
        // already treats as redirects.
        return super.isRedirected(request, response, context) && !shouldBlockRedirect(response);
    }

    /**
     * Checks if the redirect location is in the denylist.
     *
     * @param response redirect response.
     * @return true if the redirect location is in the denylist or cannot be determined.
     */
    private boolean shouldBlockRedirect(HttpResponse response) {
        try {
            URI responseRedirectLocation = getResponseRedirectLocation(response);
            // A null here means the Location header was absent or malformed, so the redirect is
            // refused.
            if (responseRedirectLocation == null) {
                return true;
            }
            // Only the host is checked. A relative Location such as "/next" has no host, so null
            // is passed to the validator.
            return denylistValidator.isBlocked(responseRedirectLocation.getHost());
        } catch (Exception e) {
            log.error("Unable to determine if redirect should be blocked because of the following: {}", e.getMessage());
            log.debug("Unable to determine if redirect should be blocked because of the following: ", e);
            return true;
        }
    }

    private URI getResponseRedirectLocation(HttpResponse response) {
        try {
            Header locationHeader = response.getFirstHeader("Location");
            // If the header is absent, getFirstHeader returns null and this line throws.
            // URI.create throws on malformed text. Both cases end in the catch, which returns
            // null.
            String location = locationHeader.getValue();
            return URI.create(location);
        } catch (Exception e) {
            log.error("Unable to get response redirect location because of the following: {}", e.getMessage());
            log.debug("Unable to get response redirect location because of the following: ", e);
            return null;
        }
    }


}
