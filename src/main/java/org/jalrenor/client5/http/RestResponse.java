package org.jalrenor.client5.http;

import javax.annotation.Nullable;

/**
 * The REST operation's response.
 */
public interface RestResponse {

    /**
     * @return The response's status code.
     */
    int getStatusCode();

    /**
     * @return True if the response is successful.
     */
    boolean isSuccessful();

    /**
     * @return The body as a string or null if the response has no content.
     */
    @Nullable
    String getBodyAsString();

    /**
     * @return The body as an array of bytes or null if the response has no content.
     */
    @Nullable
    byte[] getBody();
}
