package org.jalrenor.client5.http.exception;

import java.io.IOException;

/**
 * Exception thrown when a request is made to a denylist host
 */
public class DenylistHostException extends IOException {
    /**
     * Extends IOException, so existing IOException handling also catches denylist rejections.
     */
    public DenylistHostException(String message) {
        super(message);
    }
}
