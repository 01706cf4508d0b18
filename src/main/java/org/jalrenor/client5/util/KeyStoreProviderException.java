package org.jalrenor.client5.util;

/**
 * Exception thrown when there's an error processing keystore files.
 */
public class KeyStoreProviderException extends Exception {

    public KeyStoreProviderException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace is preserved.
     */
    public KeyStoreProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
