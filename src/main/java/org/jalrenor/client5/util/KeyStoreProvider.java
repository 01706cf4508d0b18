package org.jalrenor.client5.util;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.annotation.Nonnull;

/**
 * Interface for providing keystore and its password for SSL/TLS configurations.
 */
public interface KeyStoreProvider {

    /**
     * Provides a KeyStore instance.
     *
     * @return KeyStore instance
     * @throws KeyStoreException if keystore cannot be provided
     */
    @Nonnull
    KeyStore provide() throws KeyStoreException;

    /**
     * Returns the password for the keystore.
     *
     * @return char array containing the password
     */
    char[] getPassword();
}
