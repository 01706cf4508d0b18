/*
 * Returns the same keystore instance that the caller supplied on every provide call, with the
 * password turned into chars or left null. A null keystore is refused when the provider is built.
 */
package org.jalrenor.client5.util;

import java.security.KeyStore;

import javax.annotation.Nonnull;

/**
 * Provides a keystore that the caller has already loaded.
 */
public class SimpleKeyStoreProvider implements KeyStoreProvider {
    private final KeyStore keyStore;
    private final char[] password;

    public SimpleKeyStoreProvider(KeyStore keyStore, String password) throws KeyStoreProviderException {
        if (keyStore == null) {
            throw new KeyStoreProviderException("Keystore is required");
        }
        this.keyStore = keyStore;
        this.password = password == null ? null : password.toCharArray();
    }

    @Nonnull
    @Override
    public KeyStore provide() {
        return keyStore;
    }

    @Override
    public char[] getPassword() {
        return password;
    }
}
